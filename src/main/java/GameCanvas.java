/*
 * Runs a card game's screens as a state machine keyed by the inherited screen code. setScreen
 * drops the previous screen's images, loads what the new code needs and sets the soft-key labels.
 * tick then handles input and animation once per frame, and drawScreen paints whatever the current
 * code shows. Text comes from per-language string tables read by loadText and is measured, wrapped
 * and drawn with two bitmap fonts whose glyph tables loadFonts builds. During play, painting and
 * input go to a CardTable, and the pause menu copies that table's panel fields into the saved*
 * fields so resuming can put them back. Progress, the player name and scores persist in numbered
 * settings slots, and remote score replies are handled in handleReply and connectionFailed, which
 * move to result screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
{
	// --- Configuracion de usuario ------------------------------------------
	public boolean soundOn;
	/**
	 * playMusic starts a track only when this is 1 and soundOn is set, while clickSound and
	 * winSound play only when this is 2 and soundOn is set. Settings slot 3 stores it, and 0 there
	 * counts as unset and becomes 1.
	 */
	public int soundMode;    // 1 = musica, 2 = efectos
	/**
	 * Index into musicTracks of the track last started. stopMusic resets it to -1, and playMusic
	 * returns early when asked for the track already playing.
	 */
	private int musicTrack;  // pista en curso (-1 = ninguna)
	// 0=menu, 1=derrota, 2=victoria, 3=partida
	private MusicTrack[] musicTracks;
	/**
	 * Every play call on these clips in this class is guarded by soundMode == 2 && soundOn. They
	 * are loaded during load steps 6 to 8 of screen 1.
	 */
	public SoundClip clickSound;
	public SoundClip winSound;
	public SoundClip shuffleSound;
	public SoundClip takeCardSound;
	public SoundClip coinSound;
	/**
	 * The screen code that screen 7 switches to after a few ticks; setScreen stores it when
	 * skipIntro diverts a switch.
	 */
	private int returnScreen;
	/**
	 * One-shot flag read by setScreen: when set, the requested screen is held in returnScreen and
	 * screen 7 with its footer bar is shown first. setScreen clears it before the diversion, so
	 * the later switch from screen 7 loads the real screen.
	 */
	private boolean skipIntro;

	// --- Fuentes -----------------------------------------------------------
	private Image smallFont;       // "FS1"
	private Image smallFontAlt;    // "FS1" + "FS2", para los colores 12 y 20
	/**
	 * Entries stay 0 for every code absent from the "FS" data, so such characters add no width and
	 * only letter spacing moves the pen.
	 */
	private byte[] charWidths;     // charWidths[codigo] = ancho del caracter
	private byte spaceWidth;       // ancho del caracter espacio
	public byte charHeight;        // alto de la fuente pequena
	/**
	 * loadFonts sets the space's entry to 8000, so drawText draws the image 8000 pixels above the
	 * clipped row and nothing of it shows, as long as the font image is shorter than that.
	 */
	private short[] charYs;        // charYs[codigo] = offset Y del caracter en la imagen
	private Image bigFont;         // "FB1"
	private Image bigFontAlt;      // "FB1" + "FB2"
	private byte[] bigCharWidths;
	private short[] bigCharYs;
	private byte bigSpaceWidth;
	public byte bigCharHeight;
	private short[] bigCharXs;     // bigCharXs[codigo] = offset X del caracter en la imagen
	/**
	 * Width of each glyph column in the big-font image, read from the third byte of "FB". drawText
	 * also uses it as the clip width for every big-font glyph.
	 */
	private byte bigColumnWidth;

	// --- Textos y traducciones ---------------------------------------------
	private String[] strings;
	/**
	 * Four strings per language, indexed language * 4 + k. Screen 2 draws k = 1 as its title, k =
	 * 0 in brackets at the bottom, and uses k = 2 and k = 3 as the left and right soft-key labels.
	 * The options menu shows k = 0 as the language name.
	 */
	private String[] labels;
	/**
	 * Values 0 to 5 pick the string table opened by loadText. Settings slot 2 stores the chosen
	 * value.
	 */
	private int language;
	/**
	 * -1 when screen 2 is reached from first-run loading, which hides the cancel label and sends
	 * confirm to the sound question. Otherwise it holds the language in use when the options menu
	 * opened screen 2, and cancel restores it.
	 */
	private int pendingLanguage;
	private int[] stringFlags;     // bits 0-7: fuente, bits 8+: espaciado
	private DataReader stringTable;

	// --- Imagenes ----------------------------------------------------------
	private Image logoImage;
	private Image patternImage;
	private Image cloudsImage;
	private Image moonImage;
	private Image shadowsImage;
	private IntroAnimation logoScreen;

	// --- Menu --------------------------------------------------------------
	private int menuX, menuY, menuW, menuH;
	/**
	 * Number of menu rows drawn at once. firstItem is the item index shown in the top row and
	 * selectedItem is an absolute item index.
	 */
	private int visibleItems;
	private int selectedItem;
	private int firstItem;
	/**
	 * Y of the first menu row, computed by setupMenu to centre the rows in the menu box.
	 */
	private int itemsTop;
	private int itemSpacing;
	/**
	 * Despite the name, this value is passed to drawText and measureText as letter spacing in
	 * pixels. The font ids are fontType for unselected rows and selectedFont for the selected row.
	 */
	private int menuFont;
	private int selectedFont;
	private int fontType;
	private int menuPad;
	private int menuAlign;         // 0=izquierda 1=centro 2=derecha
	/**
	 * Height of one row of the chosen font. setupMenu reserves this much above and below the rows
	 * for the "{" and "}" markers.
	 */
	private int arrowHeight;
	/**
	 * Full unclipped width of each item. A value above menuW tells drawMenu to truncate the item
	 * or scroll it. itemXs holds each item's start x, computed from the truncated text.
	 */
	private int[] itemWidths;
	private int[] itemXs;
	private String[] menuItems;
	/**
	 * scrollOffset counts ticks before a too-wide selected item starts to scroll, scrollPos is the
	 * item's current offset in pixels (0 or negative), and scrollStep is the signed pixels per
	 * tick.
	 */
	private int scrollOffset;
	private int scrollMax;
	private int scrollStep;
	private int scrollPos;
	/**
	 * Pixels per tick that a too-wide selected item scrolls; every cursor move resets scrollStep
	 * to this value.
	 */
	private int scrollSpeed = 2;
	/**
	 * Number of ticks a too-wide selected item waits before scrolling starts and before each
	 * reversal.
	 */
	private int scrollDelay = 12;

	// --- Estado del juego --------------------------------------------------
	private int savedScore;
	private String playerName;
	public int bgColor;
	private int panelColor;
	private int lineColor;
	public int textColor;
	public int redSuitColor;
	public int dividerColor;
	public int cursorColor;
	public int panelFillColor;
	public int panelBorderColor;
	public int frameFillColor;
	public int frameOuterColor;
	public int frameMidOuterColor;
	public int frameMidInnerColor;
	public int frameInnerColor;
	public int highlightColor;
	public int normalColor;
	public int alertColor;
	/**
	 * Shared by several screens: the letter position on name entry, the first row shown on the
	 * score tables, and the first visible line in drawCredits and on screen 22. splitWords and
	 * setScreen reset it to 0.
	 */
	private int cursorIndex;
	/**
	 * Frame counter that setScreen resets to 0. Screens use it for delays, and drawing uses (tick
	 * & 7) to blink items.
	 */
	private int tick;
	/**
	 * Which loading step screen 1 runs next; tick runs one step every third tick and increments it
	 * afterwards.
	 */
	private int loadStep;
	/**
	 * Height of the footer bar that screen 7 draws; set to 16 in load step 3.
	 */
	private int footerHeight;
	private String leftLabel;
	private String rightLabel;
	private String centerLabel;
	private boolean showLabels;
	/**
	 * Exactly five characters, edited in place on screen 12 and stored one character per settings
	 * slot in slots 4 to 8.
	 */
	private StringBuffer nameBuffer;
	/**
	 * Position returned by the server, or -1 when there is none or the reply did not parse. Screen
	 * 38 chooses its message by it, and screen 34 blinks the row with this index.
	 */
	private int rank;
	/**
	 * Index returned by addScore for the local table, or -1. Screen 35 blinks that row and scrolls
	 * to it.
	 */
	private int lastRank;
	/**
	 * The value 41 marks score tables reached after name entry: they then show label 69 on the
	 * right key, and that key returns to the main menu instead of to screen 33.
	 */
	private int nextScreenCode;
	/**
	 * One-shot request for the local table to scroll so that the row at lastRank is visible; the
	 * first draw clears it.
	 */
	private boolean scrollToRank;
	private String[] bodyLines;
	private int lastCash;
	/**
	 * On screen 13 this is set while the first-time instructions panel or the in-game menu is
	 * open, and tick then routes keys to that panel instead of to the card table.
	 */
	private boolean dialogOpen;
	private boolean dialogCommit;
	private int logoX, logoY;
	private CardTable solitaire;
	/**
	 * 290 ints passed to CardTable.setup, mirrored in settings slots 17 to 306. Slot 16 being
	 * nonzero means those slots hold a state that should be loaded back.
	 */
	private int[] savedDeck;
	/**
	 * These saved* fields copy the card table's panel settings when the in-game menu opens, and
	 * closing the menu copies them back.
	 */
	private boolean savedMessageShown;
	private int savedPanelWidth, savedPanelHeight, savedPanelY;
	private int savedPanelX;
	private String[] savedMenuItems;
	private int savedTextStartY;
	private boolean savedMenuVisible;
	/**
	 * Wrapped forms of strings 54 and 46, the two choices of the in-game menu. Only cash mode
	 * draws the first set.
	 */
	private String[] menuLines1;
	private String[] menuLines2;
	/**
	 * Top y for the result image on screen 21, computed in setScreen(17) so the image and text
	 * panel are centred as one block.
	 */
	private int textTop;
	/**
	 * Choice highlighted in the in-game menu, kept within 0..1. Only cash mode reads it to pick
	 * between saving and leaving or giving up.
	 */
	private int menuChoice;

	/**
	 * True for a game with money and levels, false for a plain timed game. It changes the labels,
	 * the in-game menu and how setScreen(17) reports the round.
	 */
	public boolean cashMode;
	public boolean hasLevelUp;
	public boolean hasLevelDown;
	/**
	 * Set on screen 21 when the right key is used; setScreen(17) clears it. While set, the left
	 * key on screen 21 leads to the menu instead of another round.
	 */
	public boolean roundOver;
	public boolean lastLevel;
	/**
	 * Set after a bankruptcy or the final level so that screen 21's left key returns to the main
	 * menu; that key clears it again.
	 */
	public boolean winSeen;
	public boolean bankrupt;

	/**
	 * First line index drawn by drawList; setScreen resets it and the up and down keys move it.
	 */
	public int textScroll;
	/**
	 * charHeight + 4, set in loadFonts. drawList and the panel sizes use it as the row pitch.
	 */
	public int lineHeight;

	/**
	 * Set when the in-game menu opens and cleared when it is left, so pauseGame does nothing while
	 * the menu is already open.
	 */
	public boolean dialogPending;

	// posiciones de las nubes
	public int cloudX1, cloudX2;
	/**
	 * The cloud X fields above are in 1/16 pixel, so drawing shifts them right by 4; the Y fields
	 * are whole pixels.
	 */
	public int cloudY1, cloudY2;

	// paneles animados del menu principal
	private int panelW;
	/**
	 * panelW, panelH and the panelY fields place the three coloured rectangles on the main menu;
	 * setScreen(8) picks them by canvas size.
	 */
	private int panelH;
	private int panelY1;
	/**
	 * Main highlight of panel 1, on during the first 56 ticks of its run. flashAlt is a brief
	 * alternate colour after that.
	 */
	private boolean flashOn;
	private boolean flashAlt;
	private int panelY2;
	/**
	 * neonOnA lights panel 2 for its whole run, and neonOnB repaints it in alertColor on a few
	 * single ticks.
	 */
	private boolean neonOnA;
	private boolean neonOnB;
	private int panelY3;
	private boolean signOn;

	/**
	 * flashScale and flashPos are in 1/16 pixel per tick and 1/16 pixel. flashOffset is a vertical
	 * bob in 1/16 pixel that flashDelta moves up and down, and flashTimer is the idle countdown
	 * before a restart.
	 */
	private int flashScale;
	private int flashPos;
	private int flashTicks;
	private int flashOffset;
	private int flashDelta;
	private int flashTimer;
	private int labelOffset;

	/**
	 * Same roles and units as the flash fields, for panel 2.
	 */
	private int neonScale;
	private int neonPos;
	private int neonTicks;
	private int neonOffset;
	private int neonDelta;
	private int neonTimer;

	/**
	 * Same roles and units as the flash fields, for panel 3.
	 */
	private int signScale;
	private int signPos;
	private int signTicks;
	private int signOffset;
	private int signDelta;
	private int signTimer;

	// 0=parado, 1=en marcha, 2=terminado
	private int flashState;
	/**
	 * Same values as flashState. A stopped panel restarts only while all three states are 2.
	 */
	private int neonState;
	private int signState;

	// estrellas del fondo
	public int[] starX;
	/**
	 * Stars are single pixels at starX, starY. starBright is the grey level and starDelta its
	 * signed change per tick.
	 */
	public int[] starY;
	/**
	 * tick keeps this value between 100 and 240, reversing starDelta at each bound.
	 */
	public int[] starBright;
	public int[] starDelta;

	/**
	 * Sends the score requests started on screen 36.
	 */
	private ScoreTable scoreEntry;
	/**
	 * Chooses the request screen 36 sends: 37 resends the last request, 39 asks for the top
	 * scores, and any other value submits savedScore. handleReply also reads it to tell a score
	 * list from a rank.
	 */
	private int scoreMode;

	// =====================================================================
	// Entrada principal
	// =====================================================================
	public final void start()
	{
		// Set before anything can call stopMusic, which indexes musicTracks when this is not -1
		// and so must not do so before the tracks are loaded.
		musicTrack = -1;
		// Both helpers exist before setScreen runs, because later screens and the loading steps
		// use them.
		solitaire = new CardTable(this);
		scoreEntry = new ScoreTable(this);
		// skipIntro is false at this point, so screen 1 starts at once with no footer-bar
		// diversion.
		setScreen(1);
	}

	// =====================================================================
	// Etiquetas de las teclas de funcion
	// =====================================================================
	private void setLabels(int leftIndex, int rightIndex, int centerIndex)
	{
		// A center label takes precedence: when centerIndex is not -1, the left and right labels
		// are cleared whatever was passed. An index of -1 yields an empty label, which drawScreen
		// does not draw.
		if (centerIndex == -1)
		{
			centerLabel = "";
			if (leftIndex == -1) leftLabel = "";
			else leftLabel = getString(leftIndex);
			if (rightIndex == -1) rightLabel = "";
			else rightLabel = getString(rightIndex);
		}
		else
		{
			centerLabel = getString(centerIndex);
			leftLabel = "";
			rightLabel = "";
		}
	}

	// =====================================================================
	// Carga las fuentes
	// =====================================================================
	private void loadFonts()
	{
		// === Fuente pequena ===
		smallFont = loadImage("FS1");
		// Both images hold the same glyph layout, so one set of charYs and charWidths serves both;
		// drawText chooses the image by font id.
		smallFontAlt = loadRecoloredImage("FS1", "FS2");

		// The "FS" data holds the space width, the glyph height, then pairs of character code and
		// width until readByte yields -1. A code byte 0xFF is the same byte value, so it also ends
		// the table.
		DataReader smallReader = openData("FS");
		spaceWidth = smallReader.readByte();       // primer byte = ancho espacio
		charHeight = smallReader.readByte();       // segundo byte = alto simbolo
		charWidths = new byte[256];
		// Four pixels of leading on top of the glyph height; drawList and the panel sizes use this
		// pitch.
		lineHeight = charHeight + 4;
		charYs = new short[256];
		// Codes absent from the data keep width 0.
		for (int i = 0; i < 256; i++)
			charWidths[i] = 0;

		int code = 0;
		int codeY = 0;
		byte codeByte;
		// Glyphs are stacked vertically in the image in file order, so the nth listed glyph sits
		// at y = n * charHeight. With charHeight 8 the third listed glyph gets charYs 16.
		while (code != -1 && (codeByte = smallReader.readByte()) != -1)
		{
			code = codeByte & 0xFF;
			charWidths[code] = smallReader.readByte();
			charYs[code] = (short) codeY;
			codeY += charHeight;
		}
		// Espacio siempre definido
		charWidths[32] = spaceWidth;
		// Set after the loop so the space keeps spaceWidth and the off-image offset even if the
		// data also lists code 32.
		charYs[32] = 8000;

		// === Fuente grande ===
		bigFont = loadImage("FB1");
		bigFontAlt = loadRecoloredImage("FB1", "FB2");

		// The "FB" data adds a column-width byte after the space width and height, because big
		// glyphs fill several columns of the image.
		DataReader bigReader = openData("FB");
		bigSpaceWidth = bigReader.readByte();
		bigCharHeight = bigReader.readByte();
		bigColumnWidth = bigReader.readByte();
		bigCharXs = new short[256];
		bigCharWidths = new byte[256];
		bigCharYs = new short[256];
		for (int i = 0; i < 256; i++)
			bigCharWidths[i] = 0;

		int bigCode = 0;
		int glyphY = 0;
		int glyphX = 0;
		byte bigCodeByte;
		// Example: with an image 60 pixels tall and bigCharHeight 12, the first five glyphs sit at
		// x 0 and y 0, 12, 24, 36, 48. After the fifth, glyphY reaches 60 and wraps, so the sixth
		// sits at x bigColumnWidth, y 0.
		while (bigCode != -1 && (bigCodeByte = bigReader.readByte()) != -1)
		{
			bigCode = bigCodeByte & 0xFF;
			bigCharWidths[bigCode] = bigReader.readByte();
			// When a column fills the image height, the next glyph starts at the top of a column
			// bigColumnWidth pixels to the right.
			bigCharYs[bigCode] = (short) glyphY;
			glyphY += bigCharHeight;
			bigCharXs[bigCode] = (short) glyphX;
			// al llegar al final de la imagen se pasa a la siguiente columna
			if (glyphY >= bigFont.getHeight())
			{
				glyphY = 0;
				glyphX += bigColumnWidth;
			}
		}
		// Espacio siempre definido
		bigCharWidths[32] = bigSpaceWidth;
		bigCharYs[32] = 8000;
	}

	// =====================================================================
	// Carga los textos del idioma actual
	// =====================================================================
	private void loadText(boolean loadAllLabels)
	{
		// The true path, used once in load step 2, allocates the string arrays and reads the 24
		// labels from "L". The false path keeps the arrays, so entries not listed in the newly
		// loaded table keep the previous language's text.
		if (loadAllLabels)
		{
			strings = new String[256];
			stringFlags = new int[256];
			labels = new String[24];   // 6 idiomas * 4 etiquetas
			DataReader labelReader = openData("L");
			for (int i = 0; i < 24; i++)
			{
				labels[i] = labelReader.readString();
			}
		}
		else
		{
			stringTable = null;
		}

		// language must be in 0..5 here, since no other value opens a table.
		if (language == 0) stringTable = openData("T_EN");
		if (language == 1) stringTable = openData("T_FR");
		if (language == 2) stringTable = openData("T_DE");
		if (language == 3) stringTable = openData("T_ES");
		if (language == 4) stringTable = openData("T_PT");
		if (language == 5) stringTable = openData("T_IT");

		// The count is one unsigned byte, so a table holds at most 255 strings. Ids are also one
		// byte, which fits the 256-entry arrays.
		int stringCount = stringTable.readByte() & 0xFF;

		// cada texto: byte bajo de flags, ID, byte alto de flags y el texto
		for (int i = 0; i < stringCount; i++)
		{
			int flagsLo = stringTable.readByte() & 0xFF;
			int stringId = stringTable.readByte() & 0xFF;
			// Example: low byte 0x10 and high byte 0x02 give flags 0x0210. wrapLines then takes
			// 0x10 as the font id and adds 2 pixels of spacing per character.
			stringFlags[stringId] = (stringTable.readByte() & 0xFF) << 8 | flagsLo;
			strings[stringId] = stringTable.readString();
			// en el texto 203 se sustituye <VER> por la version
			if (stringId == 203)
			{
				String str = strings[stringId];
				String result = "";
				for (int k = 0; k < str.length(); k++)
				{
					char c = str.charAt(k);
					if (c == '<')
					{
						if (str.charAt(k + 1) == 'V' && str.charAt(k + 2) == 'E' && str.charAt(k + 3) == 'R' && str.charAt(k + 4) == '>')
						{
							// The four characters after '<' are skipped by this k += 4 plus the
							// loop's own increment, so "a<VER>b" becomes "a" + versionName + "b".
							result = result + versionName;
							k += 4;
							continue;
						}
					}
					result = result + c;
				}
				strings[stringId] = result;
			}
		}
	}

	public final String getString(int id)
	{
		// Entries for ids not present in any loaded table are null.
		return strings[id];
	}

	// =====================================================================
	// Dibuja texto con la fuente de mapa de bits (coordenadas en 20.12)
	// =====================================================================
	public final void drawText(Graphics g, String str, int baseX, int baseY, int fontSpacing, int fontId, int alignment, int maxWidth)
	{
		// Starts with the small-font tables; the branches below switch to the big font for ids 0
		// to 4.
		Image font = smallFont;
		byte charH = charHeight;
		byte[] wArr = charWidths;
		short[] yArr = charYs;

		int strLen = str.length();
		if (strLen <= 0) return;

		// Font ids: 0 is bigFont, 1 to 4 are bigFontAlt with the big tables, 12 and 20 are
		// smallFontAlt, and every other id above 4 is smallFont. Callers pass 4 for a highlighted
		// big-font line and 20 for a highlighted small-font row.
		if (fontId > 4)
		{
			if (fontId == 12 || fontId == 20)
				font = smallFontAlt;
		}
		else
		{
			charH = bigCharHeight;
			wArr = bigCharWidths;
			yArr = bigCharYs;
			if (fontId == 0) font = bigFont;
			else font = bigFontAlt;
		}

		// Pen positions are fixed point with 12 fraction bits, and glyphGap is added after each
		// glyph, so justification can spread fractional pixels. Example: maxWidth 20 over a
		// 5-character string adds (20 << 12) / 4, exactly 5 pixels per gap.
		int glyphGap = (fontSpacing << 12);
		// Callers pass maxWidth as the free space left beside the text, usually canvasWidth minus
		// the text width. So alignment 1 centres the text: canvasWidth 176 and text width 60 give
		// maxWidth 116, and baseX 0 becomes 58.
		if (alignment == 1)
		{
			baseX += maxWidth >> 1;
		}
		else if (alignment == 2)
		{
			baseX += maxWidth;
		}
		else if (alignment == 3)
		{
			// justificado: reparte el ancho sobrante entre los caracteres
			if (strLen > 1)
			{
				glyphGap += (maxWidth << 12) / (strLen - 1);
				// A negative maxWidth could make the gap negative and stack glyphs backwards, so
				// the gap is floored at zero.
				if (glyphGap < 0)
					glyphGap = 0;
			}
		}

		int penX = baseX << 12;

		if (fontId <= 4)
		{
			for (int i = 0; i < strLen; i++)
			{
				int ch = str.charAt(i) & 0xFF;
				int bx = penX >> 12;
				// Big-font glyphs sit in columns bigColumnWidth pixels wide, so each glyph gets
				// its own one-cell clip. The image is shifted left by the glyph's column and up by
				// its row.
				g.setClip(bx, baseY, bigColumnWidth, bigCharHeight);
				g.drawImage(font, bx - bigCharXs[ch], baseY - yArr[ch], Graphics.TOP | Graphics.LEFT);
				penX += (wArr[ch] << 12) + glyphGap;
			}
		}
		else
		{
			// Small glyphs are stacked in one column, so a single clip covering the glyph row
			// across the whole canvas is enough and the image only moves vertically per glyph. The
			// clip is left in place, which is why drawScreen resets it before drawing shapes.
			g.setClip(0, baseY, canvasWidth, charH);
			for (int i = 0; i < strLen; i++)
			{
				int ch = str.charAt(i) & 0xFF;
				g.drawImage(font, penX >> 12, baseY - yArr[ch], Graphics.TOP | Graphics.LEFT);
				penX += (wArr[ch] << 12) + glyphGap;
			}
		}
	}

	private void updateFlash()
	{
		// A start sets up the run, and the state 1 block below then takes its first step in the
		// same call.
		if (flashState == 0)
		{
			flashState = 1;
			flashOn = true;
			// Speeds are in 1/16 pixel per tick, so 150 ticks cover 80% of panelW. Example:
			// panelW 88 gives (70 << 4) / 150 = 7, so after 150 ticks flashPos is 1050, about 65
			// pixels.
			flashScale = ((80 * panelW) / 100 << 4) / 150;
			// flashDelta is half the horizontal speed, so the bob speed scales with panel width.
			flashTicks = 0;
			flashPos = 0;
			flashDelta = flashScale / 2;
			flashTimer = 100;
			flashOffset = 16;
		}
		if (flashState == 1)
		{
			flashTicks++;
			flashPos += flashScale;
			// After tick 56 the main highlight stays off. Each later tick clears flashAlt, and
			// random(50) < 2 can set it again, which gives single-tick flickers of alertColor.
			if (flashTicks > 56) flashOn = false;
			if (flashTicks > 56)
			{
				if (flashAlt)
				{
					flashAlt = false;
				}
				if (!flashAlt && random(50) < 2)
				{
					flashAlt = true;
				}
			}
			// The run lasts 150 ticks. Ending it also clears neonOnB and restarts the idle
			// countdown.
			if (flashTicks == 150)
			{
				flashState = 2;
				flashOn = false;
				neonOnB = false;
				flashAlt = false;
				flashTimer = 100;
			}

			// The bob reverses when its whole-pixel part exceeds 3 or falls to 0, so flashOffset
			// >> 4 swings between about 1 and 4 pixels.
			flashOffset += flashDelta;
			if (flashOffset >> 4 > 3 || flashOffset >> 4 == 0)
			{
				flashDelta = -flashDelta;
			}
		}
		// Restarts wait until all three panels are idle. The countdown then has to go below 0,
		// after which random(100) < 1 on some tick starts a new run. setScreen(8) sets all three
		// states to 2, so the panels begin idle.
		if (flashState == 2 && neonState == 2 && signState == 2)
		{
			flashTimer--;
			if (random(100) < 1 && flashTimer < 0) flashState = 0;
		}
	}

	// procesa la respuesta recibida: lista de puntuaciones o posicion en la tabla
	public final void handleReply(String reply)
	{
		// A reply to the top-scores request (scoreMode 39) is a '@'-separated list of name and
		// score pairs. For example, "AL@300@BO@250" splits into AL, 300, BO and 250 and adds two
		// entries to table 1.
		if (scoreMode == 39)
		{
			try
			{
				String[] parsedLines = splitWords(reply, canvasWidth, 16, 1, '@');
				int lineCount = parsedLines.length;

				// Table 1 is cleared before refilling. An exception in the loop, such as a
				// non-numeric score or an odd number of parts, keeps the entries added so far,
				// skips saveSettings, and still moves to screen 34.
				clearScores(1);
				for (int i = 0; i < lineCount; i += 2)
				{
					addScore(Integer.parseInt(parsedLines[i + 1]), parsedLines[i], 1);
				}
				saveSettings();
			}
			catch (Exception ex)
			{
			}
			setScreen(34);
			return;
		}
		try
		{
			// Any other reply is expected to be the player's position. A reply that does not parse
			// gives -1, which makes screen 38 show string 78 instead of string 77 with the number.
			rank = Integer.parseInt(reply);
		}
		catch (Exception ex)
		{
			rank = -1;
		}
		setScreen(38);
	}

	public final void connectionFailed()
	{
		// Screen 37 shows string 73. Its left key returns to screen 36 with scoreMode 37, which
		// calls resend.
		setScreen(37);
	}

	private void drawFlash(Graphics g)
	{
		if (flashState == 1)
		{
			if (flashOn)
			{
				// The clip is one fifth of the shadows image wide, and the image's left edge sits
				// at the clip's left edge, so only the first fifth shows. The other panels pick
				// other fifths by shifting the image left.
				g.setClip(flashPos >> 4, panelY1 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight());
				g.drawImage(shadowsImage, flashPos >> 4, panelY1 + labelOffset + (flashOffset >> 4), Graphics.TOP | Graphics.LEFT);
			}
			if (flashTicks > 75)
			{
				flashOn = false;
			}
			if (flashTicks == 150)
			{
				flashOn = false;
			}
		}
	}

	// =====================================================================
	// Prepara una lista de menu
	// =====================================================================
	private void setupMenu(int x, int y, int w, int h, String[] items, int leading, int font, int type, int highlight, int alignment, int selected, int extraMargin)
	{
		// leading is extra space between rows, font is letter spacing, type is the font id for
		// unselected rows and highlight the id for the selected row. alignment uses menuAlign's
		// values, selected is the initial item and extraMargin widens the right margin kept free
		// while an item scrolls.
		menuX = x;
		menuY = y;
		menuW = w;
		menuH = h;
		menuFont = font;
		fontType = type;
		selectedFont = highlight;
		menuPad = leading;
		menuItems = items;
		menuAlign = alignment;
		itemXs = null;
		itemWidths = null;

		// Font ids below 8 are measured as big-font rows here, so rows and markers use
		// bigCharHeight.
		arrowHeight = type < 8 ? bigCharHeight : charHeight;
		itemSpacing = arrowHeight + menuPad;

		// Width kept free at the right while a too-wide item scrolls: one "W" plus extraMargin.
		scrollMax = measureText("W", menuFont, fontType <= 4) + extraMargin;
		scrollStep = scrollSpeed;
		scrollPos = 0;
		scrollOffset = 0;

		selectedItem = selected;
		visibleItems = 0;
		firstItem = 0;

		itemXs = new int[menuItems.length];
		itemWidths = new int[menuItems.length];
		// Example: menuH 120, arrowHeight 10 and itemSpacing 9 give (120 - 20) / 9 = 11 visible
		// rows.
		visibleItems = menuH - (arrowHeight << 1);
		visibleItems /= itemSpacing;
		// visibleItems is capped at the item count. When only one item would be hidden, all items
		// are shown, so 5 items with room for 4 rows show 5.
		visibleItems = visibleItems >= menuItems.length ? menuItems.length : visibleItems;
		if (visibleItems + 1 == menuItems.length)
			visibleItems = menuItems.length;

		// centrar la lista verticalmente
		itemsTop = menuY + (menuH - visibleItems * itemSpacing + menuPad >> 1);
		for (int i = 0; i < menuItems.length; i++)
		{
			String item = menuItems[i];
			int pad = measureText("...", menuFont, fontType <= 4);
			itemWidths[i] = measureText(item, menuFont, type < 8);
			// itemWidths keeps the full width, so drawMenu knows to truncate or scroll. Only the x
			// position is computed from the shortened text with "...".
			if (itemWidths[i] >= menuW)
			{
				item = clipText(item, 0, menuFont, fontType, menuW - pad) + "...";
			}
			if (menuAlign == 1)
			{
				itemXs[i] = menuX + (menuW - measureText(item, menuFont, type < 8) >> 1);
			}
			else if (menuAlign == 2)
			{
				itemXs[i] = menuX + menuW - measureText(item, menuFont, type < 8);
			}
			else
			{
				itemXs[i] = menuX;
			}
		}
		// A selection past the end resets to 0. A selection below the first page becomes the top
		// row, pulled back so the last page stays full: 8 items, 5 visible and selected 6 give
		// firstItem 3.
		if (selectedItem >= menuItems.length)
			selectedItem = 0;
		if (selectedItem >= visibleItems)
		{
			firstItem = selectedItem;
			if (firstItem + visibleItems >= menuItems.length)
				firstItem = menuItems.length - visibleItems;
		}
	}

	private void setMenuItem(int index, String label)
	{
		// Applies setupMenu's width and x rules to one item, so a label can change without
		// rebuilding the menu; the options screen uses it after each sound toggle.
		if (index > menuItems.length) return;
		menuItems[index] = label;
		int ellipsW = measureText("...", menuFont, fontType <= 4);
		itemWidths[index] = measureText(label, menuFont, fontType < 8);
		if (itemWidths[index] >= menuW)
		{
			label = clipText(label, 0, menuFont, fontType, menuW - ellipsW) + "...";
		}
		if (menuAlign == 1)
		{
			itemXs[index] = menuX + (menuW - measureText(label, menuFont, fontType < 8) >> 1);
			return;
		}
		if (menuAlign == 2)
		{
			itemXs[index] = menuX + menuW - measureText(label, menuFont, fontType < 8);
			return;
		}
		itemXs[index] = menuX;
	}

	private void updateMenuCursor()
	{
		// Up (keyUp or key2) is checked first and suppresses down in the same tick. Both flags are
		// cleared here, so one press moves one row.
		if (!keyUp && !key2)
		{
			if (keyDown || key8)
			{
				keyDown = false;
				key8 = false;
				// Every move resets the horizontal scroll so the newly selected item starts at its
				// left edge.
				selectedItem++;
				scrollOffset = 0;
				scrollPos = 0;
				scrollStep = scrollSpeed;
				// The window follows the cursor one row at a time when it steps past the bottom
				// row.
				if (selectedItem - firstItem >= visibleItems)
					firstItem++;
				// Moving past the last item pins the selection there and shows the last full page.
				if (selectedItem >= menuItems.length)
				{
					selectedItem = menuItems.length - 1;
					firstItem = menuItems.length - visibleItems;
				}
				// Keeps the selection inside the visible rows after the window has been adjusted.
				if (selectedItem >= firstItem + visibleItems)
					selectedItem = firstItem + visibleItems - 1;
			}
		}
		else
		{
			keyUp = false;
			key2 = false;
			// Mirrors the down case: the window moves up one row when the cursor passes the top
			// row, and clamps at item 0.
			selectedItem--;
			scrollOffset = 0;
			scrollPos = 0;
			scrollStep = scrollSpeed;
			if (selectedItem < firstItem)
				firstItem--;
			if (selectedItem < 0)
			{
				selectedItem = 0;
				firstItem = 0;
			}
			if (selectedItem < firstItem)
				selectedItem = firstItem;
		}

		// desplazamiento horizontal del elemento seleccionado si no cabe
		if (itemWidths[selectedItem] > menuW && scrollOffset++ > scrollDelay)
		{
			// Example: item 150 wide, menuW 100 and scrollMax 10 give a left limit of -60. With
			// step 2 the item reaches -62 after 31 ticks, reverses, and after another delay
			// scrolls back until scrollPos passes 0.
			scrollPos -= scrollStep;
			if (scrollStep > 0 && scrollPos < -(itemWidths[selectedItem] - (menuW - scrollMax))
					|| scrollStep < 0 && scrollPos > 0)
			{
				scrollStep = -scrollStep;
				scrollOffset = 0;
			}
		}
	}

	private void drawMenu(Graphics g)
	{
		// Only the window from firstItem onwards is drawn; itemsTop and itemSpacing place each
		// row.
		for (int i = 0; i < visibleItems; i++)
		{
			int itemIndex = firstItem + i;
			int itemY = itemsTop + i * itemSpacing;
			String label = menuItems[itemIndex];
			int scroll = 0;
			// A too-wide selected item is drawn scrolled by scrollPos. Other too-wide items are
			// cut to fit with "..." appended.
			if (itemWidths[itemIndex] > menuW)
			{
				if (itemIndex == selectedItem)
				{
					// measureUntil gives the x where the first character kept by clipText starts,
					// so scrolling moves one pixel at a time. With 5-pixel characters and
					// scrollPos -7, the kept text starts at the third character, drawn 3 pixels
					// in.
					scroll = measureUntil(label, scrollPos, menuFont, fontType);
					label = clipText(menuItems[itemIndex], scrollPos, menuFont, fontType, menuW - scrollMax);
				}
				else
				{
					label = clipText(label, 0, menuFont, fontType, menuW - measureText("...", menuFont, fontType <= 4)) + "...";
				}
			}
			// The selected row uses selectedFont, and every other row uses fontType.
			if (itemIndex == selectedItem)
			{
				drawText(g, label, itemXs[itemIndex] + scroll, itemY, menuFont, selectedFont, 0, 0);
			}
			else
			{
				drawText(g, label, itemXs[itemIndex], itemY, menuFont, fontType, 0, 0);
			}
		}

		// flechas de desplazamiento
		if (firstItem > 0 && (tick & 7) > 3)
		{
			// "{" and "}" mark hidden rows above and below. They show on 4 of every 8 ticks, when
			// (tick & 7) is above 3.
			drawText(g, "{", menuX + (menuW - measureText("{", menuFont, fontType <= 4) >> 1), itemsTop - arrowHeight, 0, fontType, 0, 0);
		}
		if (firstItem + visibleItems < menuItems.length && (tick & 7) > 3)
		{
			drawText(g, "}", menuX + (menuW - measureText("{", menuFont, fontType <= 4) >> 1), itemsTop + visibleItems * itemSpacing - menuPad, 0, fontType, 0, 0);
		}
	}

	// recorta el texto a partir de offset para que quepa en widthMax
	private String clipText(String str, int offset, int letterSpacing, int fontType, int widthMax)
	{
		// With a negative offset, characters whose start lies before 0 are skipped. The kept
		// characters are those that fit whole within widthMax. letterSpacing is added to every
		// width.
		byte[] widthTable = charWidths;
		int strLen = str.length();
		if (strLen <= 0)
			return "";
		String out = "";
		if (fontType <= 4)
		{
			widthTable = bigCharWidths;
		}
		for (int i = 0; i < strLen; i++)
		{
			char ch = str.charAt(i);
			int width = widthTable[ch & 0xFF] + letterSpacing;
			if (offset >= 0)
			{
				// Each character kept reduces widthMax, and the text returns at the first
				// character that no longer fits. With widths 5, spacing 1 and widthMax 14, two
				// characters fit (14 - 6 - 6 = 2) and the third would leave -4.
				if ((widthMax -= width) < 0)
					return out;
				out = out + ch;
			}
			// The offset advances by every character's width, kept or not, so it reaches 0 exactly
			// where the first kept character starts.
			offset += width;
		}
		return out;
	}

	// posicion del primer caracter visible a partir de offset
	private int measureUntil(String str, int offset, int letterSpacing, int fontType)
	{
		// Uses the same width rules as clipText, so the returned x matches the text clipText keeps
		// for the same offset.
		byte[] widthTable = charWidths;
		int strLen = str.length();
		if (strLen <= 0)
			return 0;
		if (fontType <= 4)
		{
			widthTable = bigCharWidths;
		}
		for (int i = 0; i < strLen; i++)
		{
			char ch = str.charAt(i);
			int width = widthTable[ch & 0xFF] + letterSpacing;
			if (offset >= 0)
			{
				return offset;
			}
			offset += width;
		}
		// Returned when the offset stays negative through the whole string, and also for an empty
		// string.
		return 0;
	}

	private void updateNeon()
	{
		if (neonState == 0)
		{
			neonState = 1;
			neonOnA = true;
			// Same units as the flash: panelW 88 gives a speed of 7/16 pixel per tick.
			neonScale = (80 * panelW / 100 << 4) / 150;
			neonTicks = 0;
			neonPos = 0;
			neonDelta = neonScale / 2;
			neonTimer = 100;
			neonOffset = 16;
		}
		if (neonState == 1)
		{
			neonTicks++;
			neonPos += neonScale;
			// At tick 150 the speed reverses, so over ticks 150 to 300 the shadow travels back
			// towards its start.
			if (neonTicks == 150)
			{
				neonScale = -neonScale;
			}
			// The else branch clears neonOnB on the tick after it is set, so it is true on ticks
			// 226, 228 and 230 only. drawScreen repaints panel 2 in alertColor on those ticks.
			if (neonTicks > 225 && neonTicks < 231 && !neonOnB)
			{
				neonOnB = true;
			}
			else
			{
				neonOnB = false;
			}
			// The run lasts 300 ticks, twice the flash, because of the return trip.
			if (neonTicks == 300)
			{
				neonState = 2;
				neonOnA = false;
				neonTimer = 100;
				neonOnB = false;
			}

			// Same bob rule as the flash: it reverses when the whole-pixel part exceeds 3 or falls
			// to 0.
			neonOffset += neonDelta;
			if (neonOffset >> 4 > 3 || neonOffset >> 4 == 0)
			{
				neonDelta = -neonDelta;
			}
		}
		// Like the other panels, a restart needs all three idle, the countdown below 0 and a
		// random(100) < 1 draw.
		if (flashState == 2 && neonState == 2 && signState == 2)
		{
			neonTimer--;
			if (random(100) < 1 && neonTimer < 0) neonState = 0;
		}
	}

	private void drawNeon(Graphics g)
	{
		if (neonState == 1)
		{
			if (neonOnA)
			{
				// The clip shows one fifth of the shadows image at neonPos. Shifting the image
				// left by 2, 3 or 1 fifths chooses which fifth appears: the third before tick 150,
				// the fourth while travelling back, and the second from tick 225.
				g.setClip(neonPos >> 4, panelY2 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight());
				if (neonTicks < 150)
					g.drawImage(shadowsImage, (neonPos >> 4) - (2 * shadowsImage.getWidth()) / 5, panelY2 + labelOffset + (neonOffset >> 4), Graphics.TOP | Graphics.LEFT);
				else if (neonTicks >= 150 && neonTicks < 225)
					g.drawImage(shadowsImage, (neonPos >> 4) - (3 * shadowsImage.getWidth()) / 5, panelY2 + labelOffset + (neonOffset >> 4), Graphics.TOP | Graphics.LEFT);
				else if (neonTicks >= 225)
					g.drawImage(shadowsImage, (neonPos >> 4) - (shadowsImage.getWidth() / 5), panelY2 + labelOffset + (neonOffset >> 4), Graphics.TOP | Graphics.LEFT);
			}
			if (neonTicks == 300)
			{
				neonOnA = false;
			}
		}
	}

	private void updateSign()
	{
		if (signState == 0)
		{
			signState = 1;
			signOn = true;
			// Covers half of panelW over 150 ticks, using the same 1/16-pixel units as the other
			// panels.
			signScale = (50 * panelW / 100 << 4) / 150;
			signTicks = 0;
			signPos = 0;
			signDelta = signScale / 2;
			signTimer = 100;
			signOffset = 16;
		}
		if (signState == 1)
		{
			signTicks++;
			signPos += signScale;
			// The sign goes dark on ticks 151 to 180. The > 180 test runs after this one and wins,
			// so it is lit again from tick 181.
			if (signTicks > 150 && signTicks < 210)
			{
				signOn = false;
			}
			if (signTicks > 180)
			{
				signOn = true;
			}
			// The run lasts 300 ticks; the timer then restarts the idle countdown.
			if (signTicks == 300)
			{
				signState = 2;
				signOn = false;
				signTimer = 100;
			}

			// Same bob rule as the other panels; drawSign halves its effect with >> 3 in the later
			// phases.
			signOffset += signDelta;
			if (signOffset >> 4 > 3 || signOffset >> 4 == 0)
			{
				signDelta = -signDelta;
			}
		}
		if (flashState == 2 && neonState == 2 && signState == 2)
		{
			signTimer--;
			if (random(100) < 1 && signTimer < 0) signState = 0;
		}
	}

	private void drawSign(Graphics g)
	{
		if (signState == 1)
		{
			if (signOn)
			{
				g.setClip(signPos >> 4, panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight());
				// Before tick 180 the sign shows the moving third fifth of the image. From 181 to
				// 209 no branch matches and nothing is drawn. From 210, six 15-tick phases follow,
				// checked from 285 down so each tick takes the latest phase it has reached.
				if (signTicks < 180)
				{
					g.drawImage(shadowsImage, (signPos >> 4) - (2 * shadowsImage.getWidth()) / 5, panelY3 + labelOffset + (signOffset >> 4), Graphics.TOP | Graphics.LEFT);
					// Besides the moving frame, a fixed frame 1 is drawn at 60% of panelW.
					g.setClip(6 * panelW / 10, panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight());
					g.drawImage(shadowsImage, 6 * panelW / 10 - shadowsImage.getWidth() / 5, panelY3 + labelOffset, Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 285)
				{
					// Each later phase draws two clips, one fifth wide and one third tall, from
					// the fifth fifth of the image. The second clip is offset by a quarter of the
					// image height. Shifting the image up by 0, 1/3 or 2/3 of its height picks
					// which third shows, and the phases vary this choice.
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset - shadowsImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset - ((2 * shadowsImage.getHeight()) / 3) + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 270)
				{
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset, Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset - (shadowsImage.getHeight() / 3) + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 255)
				{
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset - shadowsImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 240)
				{
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset - ((2 * shadowsImage.getHeight()) / 3), Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset - (shadowsImage.getHeight() / 3) + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 225)
				{
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset - (shadowsImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset - ((2 * shadowsImage.getHeight()) / 3) + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
				else if (signTicks >= 210)
				{
					g.setClip(5 * panelW / 10 + (signOffset >> 3), panelY3 + labelOffset, shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 + (signOffset >> 3), panelY3 + labelOffset, Graphics.TOP | Graphics.LEFT);
					g.setClip(5 * panelW / 10 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset + (shadowsImage.getHeight() / 4), shadowsImage.getWidth() / 5, shadowsImage.getHeight() / 3);
					g.drawImage(shadowsImage, 5 * panelW / 10 - (4 * shadowsImage.getWidth()) / 5 - (shadowsImage.getHeight() / 4) + (signOffset >> 3), panelY3 + labelOffset - (shadowsImage.getHeight() / 3) + (shadowsImage.getHeight() / 4), Graphics.TOP | Graphics.LEFT);
				}
			}
			if (signTicks == 300)
			{
				neonOnA = false;
			}
		}
	}

	// =====================================================================
	// Divide un texto en lineas por el caracter separador
	// =====================================================================
	private String[] splitWords(String str, int lineMax, int fontId, int style, char separator)
	{
		// Also resets cursorIndex. The first pass counts parts to size the array, and the second
		// pass cuts them.
		cursorIndex = 0;
		byte[] widthTable = charWidths;
		// Font ids below 8 use big-font widths.
		if (fontId < 8)
			widthTable = bigCharWidths;
		int strLen = str.length();
		int lineW = 0;
		int wordOffset = -1;
		int widthAtWord = 0;
		int linesCount = 0;
		int lineTooLong = 0;

		// primera pasada: contar lineas
		for (int i = 0; i < strLen; i++)
		{
			// The first pass counts a part at each separator that is not the last character and at
			// the final character. At a space, it also counts a break and rewinds to the previous
			// space once the width since that space exceeds lineMax.
			char ch = str.charAt(i);
			byte charWidth = widthTable[ch & 0xFF];
			if (ch == ' ')
			{
				if (wordOffset != -1)
				{
					if (lineW > lineMax)
					{
						lineTooLong = 1;
						i = wordOffset;
						lineW = widthAtWord;
						wordOffset = -1;
					}
					else
					{
						wordOffset = i;
						widthAtWord = lineW;
					}
				}
				else
				{
					wordOffset = i;
					widthAtWord = lineW;
				}
			}
			else if (i == strLen - 1)
			{
				if (wordOffset != -1 && lineW + charWidth > lineMax)
				{
					lineTooLong = 1;
					i = wordOffset;
					lineW = widthAtWord;
					wordOffset = -1;
				}
			}
			else if (ch == separator && i < strLen - 1)
			{
				if (lineW > lineMax && wordOffset != -1)
				{
					lineTooLong = 1;
					i = wordOffset;
					lineW = widthAtWord;
					wordOffset = -1;
				}
				else
				{
					lineTooLong = 1;
					wordOffset = -1;
				}
			}
			// A part ends when a break was flagged or the last character is reached; the running
			// width then restarts at 0.
			int nextW;
			if (lineTooLong == 0 && i != strLen - 1)
			{
				nextW = lineW + charWidth;
			}
			else
			{
				linesCount++;
				nextW = 0;
				lineTooLong = 0;
			}
			lineW = nextW;
		}

		// segunda pasada: cortar por el separador
		String[] linesResult = new String[linesCount];
		int lineIndex = 0;
		String text = "";
		int breakHere = 0;
		// The second pass cuts only at separators, dropping each one. The final character ends the
		// last part, so "AL@300" gives "AL" and "300", while a separator in last position stays in
		// the text.
		for (int i = 0; i < strLen; i++)
		{
			char ch = str.charAt(i);
			if (i != strLen - 1 && ch == separator && i < strLen - 1)
				breakHere = 1;
			if (breakHere == 0 && i != strLen - 1)
			{
				text = text + ch;
			}
			else
			{
				if (breakHere == 0)
				{
					text = text + ch;
				}
				linesResult[lineIndex] = text;
				lineIndex++;
				breakHere = 0;
				text = "";
			}
		}
		return linesResult;
	}

	// =====================================================================
	// Divide el texto stringIndex en lineas de maxWidth pixels ("\N" = salto)
	// =====================================================================
	public final String[] wrapLines(int stringIndex, int maxWidth, int flagType)
	{
		// A flagType of -1 takes the font id from the string's flags with the low two bits masked
		// off. The high byte becomes extra pixels added after every character.
		int flags = stringFlags[stringIndex];
		if (flagType == -1)
			flagType = flags & 0xFC;
		int flagExtra = flags >> 8;
		byte[] widthTable = charWidths;
		String raw = strings[stringIndex];
		if (flagType < 8)
			widthTable = bigCharWidths;
		// <VER> is expanded before measuring, so the inserted version text is wrapped with the
		// rest.
		String expanded = "";
		for (int i = 0; i < raw.length(); i++)
		{
			char ch = raw.charAt(i);
			if (ch == '<')
			{
				if (raw.charAt(i + 1) == 'V' && raw.charAt(i + 2) == 'E' && raw.charAt(i + 3) == 'R' && raw.charAt(i + 4) == '>')
				{
					expanded = expanded + versionName;
					i += 4;
				}
				else
				{
					expanded = expanded + ch;
				}
			}
			else
			{
				expanded = expanded + ch;
			}
		}
		int strLen = expanded.length();
		int lineWidth = 0;
		int spaceIndex = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int breakLine = 0;

		// primera pasada: contar lineas
		for (int i = 0; i < strLen; i++)
		{
			char ch = expanded.charAt(i);
			byte charWidth = widthTable[ch & 0xFF];
			if (ch == ' ')
			{
				if (spaceIndex != -1)
				{
					if (lineWidth > maxWidth)
					{
						breakLine = 1;
						i = spaceIndex;
						lineWidth = widthAtSpace;
						spaceIndex = -1;
					}
					else
					{
						spaceIndex = i;
						widthAtSpace = lineWidth;
					}
				}
				else
				{
					spaceIndex = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == strLen - 1)
			{
				if (spaceIndex != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = 1;
					i = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				}
			}
			else if (ch == '\\' && i < strLen - 1 && expanded.charAt(i + 1) == 'N')
			{
				// "\N" forces a break. When the text before it already overflows, the break moves
				// back to the last space and the "\N" is met again on the next line. Otherwise i++
				// skips the 'N'.
				if (lineWidth > maxWidth && spaceIndex != -1)
				{
					breakLine = 1;
					i = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				}
				else
				{
					breakLine = 1;
					i++;
					spaceIndex = -1;
				}
			}
			int nextWidth;
			if (breakLine == 0 && i != strLen - 1)
			{
				nextWidth = lineWidth + charWidth;
			}
			else
			{
				lineCount++;
				nextWidth = 0;
				breakLine = 0;
			}
			// flagExtra is added after every character, including the first of a new line.
			lineWidth = nextWidth + flagExtra;
		}

		// segunda pasada: construir las lineas
		String[] linesResult = new String[lineCount];
		int outerWidth = 0;
		int lineStart = 0;
		int nextStart = 0;
		int lastSpace = -1;
		int widthAtLastSpace = 0;
		int lineIndex = 0;
		String text = "";
		int cut = 0;
		for (int i = 0; i < strLen; i++)
		{
			char ch = expanded.charAt(i);
			byte charWidth = widthTable[ch & 0xFF];
			if (ch == ' ')
			{
				if (lastSpace != -1)
				{
					if (outerWidth > maxWidth)
					{
						cut = 1;
						int lastKept = lastSpace - 1;
						nextStart = lastSpace + 1;
						i = lastSpace;
						outerWidth = widthAtLastSpace;
						lastSpace = -1;
						// This keeps the characters from lineStart up to, but not including, the
						// recorded space. lineStart is the index in the expanded text where the
						// current line began.
						text = text.substring(0, lastKept - lineStart + 1);
					}
					else
					{
						lastSpace = i;
						widthAtLastSpace = outerWidth;
					}
				}
				else
				{
					lastSpace = i;
					widthAtLastSpace = outerWidth;
				}
			}
			else if (i == strLen - 1)
			{
				// The last character overflows the line: the line is cut back to the last space,
				// and the words after it are scanned again as a new line.
				if (lastSpace != -1 && outerWidth + charWidth > maxWidth)
				{
					cut = 1;
					int lastKept = lastSpace - 1;
					nextStart = lastSpace + 1;
					i = lastSpace;
					outerWidth = widthAtLastSpace;
					lastSpace = -1;
					text = text.substring(0, lastKept - lineStart + 1);
				}
			}
			else if (ch == '\\' && i < strLen - 1 && expanded.charAt(i + 1) == 'N')
			{
				if (outerWidth > maxWidth && lastSpace != -1)
				{
					cut = 1;
					int lastKept = lastSpace - 1;
					nextStart = lastSpace + 1;
					i = lastSpace;
					outerWidth = widthAtLastSpace;
					lastSpace = -1;
					text = text.substring(0, lastKept - lineStart + 1);
				}
				else
				{
					cut = 1;
					// nextStart skips both the backslash and the 'N', so lineStart points at the
					// first character of the next line.
					nextStart = i + 2;
					i++;
					lastSpace = -1;
				}
			}
			int nextWidth;
			// Characters are appended until a cut. When the final character ends the text without
			// a cut, it is appended before the line is stored.
			if (cut == 0 && i != strLen - 1)
			{
				text = text + ch;
				nextWidth = outerWidth + charWidth;
			}
			else
			{
				if (cut == 0)
				{
					text = text + ch;
				}
				// After a cut, the outer loop's i++ moves past the recorded space, so the next
				// line does not begin with it.
				linesResult[lineIndex] = text;
				lineIndex++;
				nextWidth = 0;
				cut = 0;
				lineStart = nextStart;
				text = "";
			}
			outerWidth = nextWidth + flagExtra;
		}
		return linesResult;
	}

	// =====================================================================
	// Divide un texto dado en lineas de maxWidth pixels ("\N" = salto)
	// =====================================================================
	public final String[] wrapText(String str, int maxWidth, int fontId, int style, int letterSpacing)
	{
		// Same two-pass wrap as wrapLines, applied to a given string: fontId below 8 picks
		// big-font widths, and letterSpacing replaces the flag spacing. Callers pass -1 to tighten
		// text on narrow screens.
		byte[] widthTable = charWidths;
		if (fontId < 8)
			widthTable = bigCharWidths;
		String expanded = "";
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '<')
			{
				if (str.charAt(i + 1) == 'V' && str.charAt(i + 2) == 'E' && str.charAt(i + 3) == 'R' && str.charAt(i + 4) == '>')
				{
					expanded = expanded + versionName;
					i += 4;
				}
				else
				{
					expanded = expanded + ch;
				}
			}
			else
			{
				expanded = expanded + ch;
			}
		}
		int strLen = expanded.length();
		int lineWidth = 0;
		int spaceIndex = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int breakLine = 0;

		// primera pasada: contar lineas
		for (int i = 0; i < strLen; i++)
		{
			char ch = expanded.charAt(i);
			byte charWidth = widthTable[ch & 0xFF];
			if (ch == ' ')
			{
				if (spaceIndex != -1)
				{
					if (lineWidth > maxWidth)
					{
						breakLine = 1;
						i = spaceIndex;
						lineWidth = widthAtSpace;
						spaceIndex = -1;
					}
					else
					{
						spaceIndex = i;
						widthAtSpace = lineWidth;
					}
				}
				else
				{
					spaceIndex = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == strLen - 1)
			{
				if (spaceIndex != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = 1;
					i = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				}
			}
			else if (ch == '\\' && i < strLen - 1 && expanded.charAt(i + 1) == 'N')
			{
				if (lineWidth > maxWidth && spaceIndex != -1)
				{
					breakLine = 1;
					i = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				}
				else
				{
					breakLine = 1;
					i++;
					spaceIndex = -1;
				}
			}
			int nextWidth;
			if (breakLine == 0 && i != strLen - 1)
			{
				nextWidth = lineWidth + charWidth;
			}
			else
			{
				lineCount++;
				nextWidth = 0;
				breakLine = 0;
			}
			// letterSpacing may be negative, which shrinks each measured character by that amount.
			lineWidth = nextWidth + letterSpacing;
		}

		// segunda pasada: construir las lineas
		String[] linesResult = new String[lineCount];
		int outerWidth = 0;
		int lineStart = 0;
		int nextStart = 0;
		int lastSpace = -1;
		int widthAtLastSpace = 0;
		int lineIndex = 0;
		String text = "";
		int cut = 0;
		for (int i = 0; i < strLen; i++)
		{
			char ch = expanded.charAt(i);
			byte charWidth = widthTable[ch & 0xFF];
			if (ch == ' ')
			{
				if (lastSpace != -1)
				{
					if (outerWidth > maxWidth)
					{
						cut = 1;
						int lastKept = lastSpace - 1;
						nextStart = lastSpace + 1;
						i = lastSpace;
						outerWidth = widthAtLastSpace;
						lastSpace = -1;
						text = text.substring(0, lastKept - lineStart + 1);
					}
					else
					{
						lastSpace = i;
						widthAtLastSpace = outerWidth;
					}
				}
				else
				{
					lastSpace = i;
					widthAtLastSpace = outerWidth;
				}
			}
			else if (i == strLen - 1)
			{
				if (lastSpace != -1 && outerWidth + charWidth > maxWidth)
				{
					cut = 1;
					int lastKept = lastSpace - 1;
					nextStart = lastSpace + 1;
					i = lastSpace;
					outerWidth = widthAtLastSpace;
					lastSpace = -1;
					text = text.substring(0, lastKept - lineStart + 1);
				}
			}
			else if (ch == '\\' && i < strLen - 1 && expanded.charAt(i + 1) == 'N')
			{
				if (outerWidth > maxWidth && lastSpace != -1)
				{
					cut = 1;
					int lastKept = lastSpace - 1;
					nextStart = lastSpace + 1;
					i = lastSpace;
					outerWidth = widthAtLastSpace;
					lastSpace = -1;
					text = text.substring(0, lastKept - lineStart + 1);
				}
				else
				{
					cut = 1;
					nextStart = i + 2;
					i++;
					lastSpace = -1;
				}
			}
			int nextWidth;
			if (cut == 0 && i != strLen - 1)
			{
				text = text + ch;
				nextWidth = outerWidth + charWidth;
			}
			else
			{
				if (cut == 0)
				{
					text = text + ch;
				}
				linesResult[lineIndex] = text;
				lineIndex++;
				nextWidth = 0;
				cut = 0;
				lineStart = nextStart;
				text = "";
			}
			outerWidth = nextWidth + letterSpacing;
		}
		return linesResult;
	}

	// =====================================================================
	// Cambiar de pantalla y cargar sus recursos
	// =====================================================================
	private void setScreen(int newScreen)
	{
		// Stays false during the switch and is set true at the end, or on the screen 7 diversion.
		screenReady = false;
		screen = newScreen;
		// The old screen's images are dropped and the garbage collector runs twice with short
		// pauses, so their memory can be reclaimed before the new screen loads its own images.
		Runtime runtime = Runtime.getRuntime();
		try
		{
			Thread.sleep(200L);
		}
		catch (InterruptedException ex)
		{
		}
		logoImage = null;
		patternImage = null;
		cloudsImage = null;
		moonImage = null;
		shadowsImage = null;
		bodyLines = null;
		logoScreen = null;
		textScroll = 0;

		// Clears the keys so the press that caused the switch does not also act on the new screen.
		clearKeys();
		runtime.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException ex)
		{
		}
		runtime.gc();
		showLabels = true;

		// Each screen starts with its frame counter, load step and cursor at 0 and with no dialog
		// open.
		tick = 0;
		loadStep = 0;
		cursorIndex = 0;
		dialogOpen = false;

		// pasar antes por la pantalla de carga
		if (skipIntro)
		{
			// The diversion shows screen 7 with centre label 11. tick switches to returnScreen
			// once tick passes 4, and that call loads the real screen because skipIntro is now
			// false.
			skipIntro = false;
			returnScreen = newScreen;
			screen = 7;
			setLabels(-1, -1, 11);
			screenReady = true;
			return;
		}

		// Screen 13 is play. It sets slot 14 to 1, and in cash mode an empty money slot 13 starts
		// at 540.
		if (screen == 13)
		{
			// partida
			writeSetting(14, 1);

			if (readSetting(13) == 0 && cashMode)
				writeSetting(13, 540);

			solitaire.money = readSetting(13);
			// savedDeck goes to setup unchanged; it is non-null only after being read back from
			// slots 17 to 306.
			solitaire.setup(canvasWidth, canvasHeight, lastCash, true, loadImage("CA"), loadImage("CC"), loadImage("CF"), loadImage("P"), loadImage("DECK"), loadImage("CHAR"), loadImage("CITY"), loadImage("MOON"), loadImage("CLOUDS"), loadImage("TELEPORT"), loadImage("TEXTCORNERS"), loadImage("USTA"), loadImage("BRWI"), loadImage("EYES"), loadImage("CRUPIER"), loadImage("CRUPIEREYES"), loadImage("CRUPIERMOUTH"), loadImage("COIN"), loadImage("BARCORNERS"), loadImage("UPBUTTONS"), loadImage("DOWNBUTTONS"), loadImage("HAND1"), loadImage("HAND2"), loadImage("HAND3"), loadImage("HAND4"), loadImage("ZOOMCOLOR"), loadImage("ZOOMFONT"), savedDeck);
			// On screens under 100 pixels tall, bannerShown is cleared before any other code reads
			// it.
			if (canvasHeight < 100)
			{
				solitaire.bannerShown = false;
			}

			// Slot 15 at 0 opens the panel with string 38 before play starts. tick closes it on
			// the left key and writes 1 to slot 15, so it appears once.
			if (readSetting(15) == 0)
			{
				// instrucciones al empezar
				if (canvasHeight > 100)
				{
					solitaire.messageShown = true;
					int margin = 10;
					solitaire.panelWidth = canvasWidth - margin;
					bodyLines = wrapLines(38, solitaire.panelWidth - 2 * solitaire.padBase, 0);
					// The panel grows with the wrapped text but is capped at the canvas height
					// minus two rows for the labels.
					if (bodyLines.length * lineHeight + 2 * solitaire.padBase + 4 < canvasHeight - 2 * lineHeight)
					{
						solitaire.panelHeight = bodyLines.length * lineHeight + 2 * solitaire.padBase + 4;
					}
					else
					{
						solitaire.panelHeight = canvasHeight - 2 * lineHeight + 4;
					}
					solitaire.panelY = 5;
					solitaire.panelX = 5;
				}
				else
				{
					solitaire.messageShown = true;
					int margin = 2;
					solitaire.panelWidth = canvasWidth - 2 * margin;
					bodyLines = wrapLines(38, solitaire.panelWidth - 3 * 2, 0);
					if (bodyLines.length * lineHeight + 3 * 2 < canvasHeight - 2 * lineHeight)
					{
						solitaire.panelHeight = bodyLines.length * lineHeight + 3 * 2;
					}
					else
					{
						solitaire.panelHeight = canvasHeight - 2 * lineHeight;
					}
					solitaire.panelY = 2;
					solitaire.panelX = 2;
				}

				// textStartY sits one row above the first text row, because drawList starts
				// drawing one lineHeight below the y it is given.
				solitaire.textStartY = solitaire.panelY + solitaire.padBase - lineHeight + 2;

				solitaire.menuItems = null;
				solitaire.menuVisible = false;
				dialogOpen = true;
				setLabels(4, -1, -1);
			}
			else
			{
				// Play shows label 6 on the right key. Cash mode also shows label 4 on the left.
				if (cashMode)
					setLabels(4, 6, -1);
				else
					setLabels(-1, 6, -1);
			}

			// playMusic loops track 3 when music is enabled.
			stopMusic();
			playMusic(3);
		}
		else if (screen == 1)
		{
			// Screen 1 hides the labels and plays the logo animation full screen while tick loads
			// resources.
			showLabels = false;
			logoImage = loadImage("VIVIDLOGO");
			logoScreen = createAnimation("VIVIDLOGO", 0, 0, canvasWidth, canvasHeight, 4);
			logoScreen.image = logoImage;
			logoScreen.setActive(true);
		}
		else if (screen == 2)
		{
			// seleccion de idioma
			int ofs = language << 2;
			// In first-run selection (pendingLanguage -1) the right label is empty, so only
			// confirming can leave screen 2.
			leftLabel = getString(3);
			if (pendingLanguage != -1)
				rightLabel = labels[ofs + 3];
			else
				rightLabel = "";
			centerLabel = "";
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 6)
		{
			// pregunta de sonido
			if (readSetting(3) == 0)
			{
				soundMode = 1;
				writeSetting(3, soundMode);
			}
			else
				soundMode = readSetting(3);
			// Lines of string 0 wrap to the canvas width minus 40, leaving 20 pixels each side.
			bodyLines = wrapLines(0, canvasWidth - 40, 0);
			showLabels = false;
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 5)
		{
			// Screen 5 is a splash with the "ML2" image. tick leaves it on a key press or after 50
			// ticks.
			logoImage = loadImage("ML2");
			showLabels = false;
			playMusic(0);
		}
		else if (screen == 8)
		{
			// menu principal
			logoImage = loadImage("CITY");
			// Several fields take new roles here: logoImage is the city strip, patternImage the
			// building, and shadowsImage holds the five panel frames.
			patternImage = loadImage("BUILDING");
			cloudsImage = loadImage("CLOUDS");
			moonImage = loadImage("MOON");
			shadowsImage = loadImage("SHADOWS");
			setLabels(4, -1, -1);

			// The cloud code runs only when "CLOUDS" loaded. Y positions are limited so the clouds
			// stay above the city image.
			if (cloudsImage != null)
			{
				cloudX1 = random(canvasWidth * 16 / 20);
				cloudX2 = random(canvasWidth * 16 / 20);
				cloudY1 = random(canvasHeight - logoImage.getHeight() - cloudsImage.getHeight() / 2);
				cloudY2 = random(canvasHeight - logoImage.getHeight() - cloudsImage.getHeight() / 2) + cloudsImage.getHeight() / 2;
				// The second cloud starts half an image lower than a random Y, so it is clamped to
				// the same lower limit as the first.
				if (cloudY2 > canvasHeight - logoImage.getHeight() - cloudsImage.getHeight() / 2)
					cloudY2 = canvasHeight - logoImage.getHeight() - cloudsImage.getHeight() / 2;
			}

			// posiciones de los paneles segun el tamano de pantalla
			if (canvasWidth <= 101 && canvasHeight <= 101)
			{
				// Panel sizes and offsets are tuned per screen-size class. shift recentres them
				// for a building image taller or shorter than the class's reference height; for
				// example, a 240-pixel image in the 320 class gives shift -40, so panelY1 becomes
				// -10.
				int shift = (patternImage.getHeight() - 132) / 2;
				panelW = 90;
				panelH = 75;
				flashOn = false;
				flashAlt = false;
				panelY1 = 30 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 116 + shift;
				signOn = false;
				panelY3 = 201 + shift;
				labelOffset = 10;
			}
			else if (canvasWidth <= 130 && canvasHeight <= 130)
			{
				int shift = (patternImage.getHeight() - 132) / 2;
				panelW = 37;
				panelH = 33;
				flashOn = false;
				flashAlt = false;
				panelY1 = 13 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 50 + shift;
				signOn = false;
				panelY3 = 87 + shift;
				labelOffset = 7;
			}
			else if (canvasWidth <= 132 && canvasHeight <= 176)
			{
				int shift = (patternImage.getHeight() - 160) / 2;
				panelW = 45;
				panelH = 40;
				flashOn = false;
				flashAlt = false;
				panelY1 = 15 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 57 + shift;
				signOn = false;
				panelY3 = 100 + shift;
				labelOffset = 10;
			}
			else if (canvasWidth <= 208 && canvasHeight <= 220)
			{
				int shift = (patternImage.getHeight() - 224) / 2;
				panelW = 63;
				panelH = 55;
				flashOn = false;
				flashAlt = false;
				panelY1 = 23 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 82 + shift;
				signOn = false;
				panelY3 = 140 + shift;
				labelOffset = 12;
			}
			else if (canvasWidth <= 320 && canvasHeight <= 320)
			{
				int shift = (patternImage.getHeight() - 320) / 2;
				panelW = 88;
				panelH = 77;
				flashOn = false;
				flashAlt = false;
				panelY1 = 30 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 116 + shift;
				signOn = false;
				panelY3 = 200 + shift;
				labelOffset = 21;
			}
			else
			{
				int shift = (patternImage.getHeight() - 416) / 2;
				panelW = 88;
				panelH = 77;
				flashOn = false;
				flashAlt = false;
				panelY1 = 77 + shift;
				neonOnA = false;
				neonOnB = false;
				panelY2 = 162 + shift;
				signOn = false;
				panelY3 = 247 + shift;
				labelOffset = 24;
			}
			// All three panels start idle, so their animations begin only after the idle
			// countdowns in tick run out.
			flashState = 2;
			neonState = 2;
			signState = 2;

			// Eight entries; tick maps selections 0 to 7 to new game, cash game, continue, scores,
			// screen 15, options, screen 14 and exit.
			String[] items = new String[8];
			items[0] = getString(23);
			items[1] = getString(48);
			items[2] = getString(24);
			items[3] = getString(12);
			items[4] = getString(120);
			items[5] = getString(14);
			items[6] = getString(22);
			items[7] = getString(5);
			// The menu fills the space right of the building image and the lower two thirds of the
			// screen. It is centred with rows 1 pixel tighter, letter spacing 1, font 0 for rows
			// and font 4 for the selection.
			setupMenu(patternImage.getWidth() - 2, canvasHeight / 3, canvasWidth - patternImage.getWidth(), canvasHeight * 2 / 3, items, -1, 1, 0, 4, 1, 0, 0);

			// estrellas del fondo
			starX = new int[30];
			starY = new int[30];
			starBright = new int[30];
			starDelta = new int[30];
			// Stars are placed above the city image, or anywhere when it failed to load, with
			// starting brightness random(155) + 100.
			for (int i = 0; i < 30; i++)
			{
				starX[i] = random(canvasWidth);
				if (logoImage != null)
					starY[i] = random(canvasHeight - logoImage.getHeight());
				else
					starY[i] = random(canvasHeight);
				starBright[i] = random(155) + 100;
				starDelta[i] = 1;
			}
			playMusic(0);
		}
		else if (screen == 9)
		{
			setLabels(1, 2, -1);
			bodyLines = wrapLines(140, canvasWidth - 10, 0);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 35)
		{
			// When the last local entry has a rank, the table opens at that row and scrolls it
			// into view on the first draw.
			if (lastRank != -1)
			{
				cursorIndex = lastRank;
				scrollToRank = true;
			}
			else
			{
				scrollToRank = false;
			}
			// Label 69 on the right marks a table reached after name entry; tick then returns to
			// the main menu.
			if (nextScreenCode == 41)
				setLabels(-1, 69, -1);
			else
				setLabels(-1, 6, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 12)
		{
			setLabels(4, -1, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 33)
		{
			String[] items = new String[2];
			items[0] = getString(71);
			items[1] = getString(70);
			// A two-item menu of strings 71 and 70. On screens under 160 pixels it starts one
			// small-font row down, leaving room for the title.
			setupMenu(0, canvasHeight < 160 ? charHeight : 0, canvasWidth, canvasHeight, items, 2, 0, 0, 4, 1, 0, 0);
			setLabels(4, 6, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 34)
		{
			// rank is reset, so no row of the downloaded table blinks when it is reached this way.
			rank = -1;
			if (nextScreenCode == 41)
				setLabels(-1, 69, -1);
			else
				setLabels(-1, 6, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 37)
		{
			// Screens 36 to 40 wrap one message each in small font 16 and draw it with
			// drawCredits.
			bodyLines = wrapLines(73, canvasWidth - 16, 16);
			scoreMode = 37;
			setLabels(1, 2, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 36)
		{
			bodyLines = wrapLines(72, canvasWidth - 16, 16);
			setLabels(-1, -1, 11);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 39)
		{
			bodyLines = wrapLines(75, canvasWidth - 16, 16);
			setLabels(1, 2, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 40)
		{
			bodyLines = wrapLines(76, canvasWidth - 16, 16);
			setLabels(1, 2, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 38)
		{
			// A negative rank shows string 78. Otherwise string 77 is followed by the position.
			if (rank < 0)
				bodyLines = wrapLines(78, canvasWidth - 16, 16);
			else
				bodyLines = wrapText(getString(77) + " " + Integer.toString(rank), canvasWidth - 16, 16, 1, 0);
			setLabels(4, -1, -1);
			patternImage = loadImage("PATTERN");
		}
		else if (screen == 10)
		{
			// opciones
			patternImage = loadImage("PATTERN");
			// Left label 3 selects and right label 6 leaves the options screen.
			setLabels(3, 6, -1);
			String[] items = new String[2];
			String soundMenu = getString(15) + " ";
			int soundStringId;
			if (!soundOn)
				soundStringId = 18;
			else if (soundMode == 1)
				soundStringId = 16;
			else
				soundStringId = 17;
			items[0] = soundMenu + getString(soundStringId);
			// The language item shows labels[language * 4], the language's own name.
			items[1] = getString(19) + " " + labels[language << 2];
			setupMenu(0, canvasHeight < 160 ? charHeight : 0, canvasWidth, canvasHeight, items, 2, 0, 0, 4, 1, 0, 0);
		}
		else if (screen == 21)
		{
		}
		else if (screen == 17)
		{
			// resultado de la ronda
			logoImage = loadImage("CATWOMAN2");
			// Screen 17 builds the round report into bodyLines and then hands over to screen 21 or
			// the main menu. Cash mode labels are set first and may be replaced below.
			patternImage = loadImage("PATTERN");
			if (cashMode)
				setLabels(4, -1, -1);
			else
				setLabels(1, 2, -1);
			int panelWidth = canvasWidth * 8 / 10;
			solitaire.panelX = canvasWidth / 10;
			solitaire.messageShown = true;
			solitaire.panelWidth = panelWidth;
			solitaire.menuVisible = false;
			solitaire.menuItems = null;
			if (cashMode)
			{
				// A level change recorded by an earlier report is shown first and its flag
				// cleared. The table state is saved with slot 16 at 0, and only label 4 remains.
				if (hasLevelUp)
				{
					if (soundMode == 2 && soundOn)
						winSound.play();
					bodyLines = wrapText(getString(51) + " " + solitaire.bonus, solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
					hasLevelUp = false;
					writeSetting(12, 1);
					writeSetting(13, solitaire.money);
					savedDeck = solitaire.saveState();
					writeSetting(16, 0);
					// Slots 17 to 306 receive the table's 290 values; slot 12 at 1 marks a saved
					// cash game and slot 13 holds the money.
					for (int i = 0; i < 290; i++)
					{
						writeSetting(17 + i, savedDeck[i]);
					}
					leftLabel = getString(4);
					rightLabel = "";
					savedDeck = null;
					saveSettings();
				}
				else if (hasLevelDown)
				{
					bodyLines = wrapText(getString(52) + " " + solitaire.bonus, solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
					hasLevelDown = false;
					writeSetting(12, 1);
					writeSetting(13, solitaire.money);
					savedDeck = solitaire.saveState();
					writeSetting(16, 0);
					for (int i = 0; i < 290; i++)
					{
						writeSetting(17 + i, savedDeck[i]);
					}
					leftLabel = getString(4);
					rightLabel = "";
					savedDeck = null;
					saveSettings();
				}
				else
				{
					// The round is won when tableSum reaches the level's size. The payout is the
					// bet plus tableSum * bet / 5, so bet 10 and tableSum 20 pay 10 + 40 = 50.
					if (solitaire.tableSum >= solitaire.levelSizes[solitaire.levelIndex])
					{
						// ronda ganada
						if (soundMode == 2 && soundOn)
							winSound.play();

						int currentLevel = solitaire.currentPrizeIndex();
						solitaire.money += solitaire.levelBets[solitaire.levelIndex] + solitaire.tableSum * solitaire.levelBets[solitaire.levelIndex] / 5;
						int currentPrize = solitaire.nextPrizeIndex();
						solitaire.bonus = solitaire.nextPrizeIndex();

						roundOver = false;
						// The prize index is read before and after the payout. Reaching 10 sets
						// lastLevel, and a rise sets hasLevelUp; either flag makes screen 21's
						// left key return here to show that message.
						if (currentPrize >= 10)
						{
							lastLevel = true;
							hasLevelUp = false;
							hasLevelDown = false;
							System.out.println("#lvl1");
						}
						else if (currentLevel < currentPrize)
						{
							hasLevelUp = true;
							hasLevelDown = false;
							lastLevel = false;
							System.out.println("#lvl2");
							solitaire.bonus = currentPrize;
						}
						bodyLines = wrapText(getString(42) + " " + solitaire.tableSum * solitaire.levelBets[solitaire.levelIndex] / 5 + " " + getString(65) + " " + getString(64) + " " + getString(45) + " " + solitaire.money + "$" + "\\N " + getString(61), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
					}
					else
					{
						// A lost round pays nothing here. The prize index is still compared before
						// and after to detect a drop.
						int currentLevel = solitaire.currentPrizeIndex();
						System.out.println("lvl " + currentLevel + " solitaireGame.gameCash " + solitaire.money);

						int nextLevel = solitaire.nextPrizeIndex();
						System.out.println("lvl " + nextLevel + " solitaireGame.gameCash " + solitaire.money);

						solitaire.bonus = solitaire.nextPrizeIndex();
						roundOver = false;
						// Money of 4 or less counts as bankrupt; it is zeroed here and reset to
						// 540 further down.
						if (solitaire.money <= 4)
						{
							bankrupt = true;
							hasLevelUp = false;
							hasLevelDown = false;
							lastLevel = false;
							solitaire.money = 0;
						}
						// A drop in the prize index sets hasLevelDown, so the next report shows
						// string 52 with the new level.
						if (currentLevel > nextLevel)
						{
							hasLevelUp = false;
							hasLevelDown = true;
							lastLevel = false;
							solitaire.bonus = nextLevel;
						}
						// Language 1 puts the bet before string 44; every other language puts it
						// after.
						if (language == 1)
						{
							bodyLines = wrapText(solitaire.levelBets[solitaire.levelIndex] + " " + getString(65) + " " + getString(44) + " " + getString(66) + " " + getString(45) + " " + solitaire.money + "$" + "\\N" + getString(61), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
						}
						else
						{
							bodyLines = wrapText(getString(44) + " " + solitaire.levelBets[solitaire.levelIndex] + " " + getString(65) + " " + getString(66) + " " + getString(45) + " " + solitaire.money + "$" + "\\N" + getString(61), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
						}
					}
					// A normal report offers labels 1 and 2. Bankruptcy and the final level below
					// replace them with label 4 alone.
					leftLabel = getString(1);
					rightLabel = getString(2);
					writeSetting(12, 1);
					writeSetting(13, solitaire.money);
					savedDeck = solitaire.saveState();
					writeSetting(16, 0);
					for (int i = 0; i < 290; i++)
					{
						writeSetting(17 + i, savedDeck[i]);
					}
					savedDeck = null;
					saveSettings();
					// Bankruptcy replaces the report with string 55 and resets slots 12, 13, 14
					// and 16 to a fresh cash game with 540.
					if (bankrupt)
					{
						bodyLines = wrapText(getString(55), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
						bankrupt = false;
						winSeen = true;
						solitaire.bonus = 0;
						solitaire.money = 540;
						writeSetting(12, 0);
						writeSetting(13, 540);
						writeSetting(14, 0);
						writeSetting(16, 0);
						roundOver = false;
						savedDeck = null;
						saveSettings();
						leftLabel = getString(4);
						rightLabel = "";
					}
					else if (lastLevel)
					{
						// The final level also starts a new cash game with 540, but keeps slot 14.
						if (soundMode == 2 && soundOn)
							winSound.play();
						System.out.println("last level!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						bodyLines = wrapText(getString(53), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
						lastLevel = false;
						winSeen = true;
						solitaire.bonus = 0;
						solitaire.money = 540;
						writeSetting(12, 0);
						writeSetting(13, 540);
						writeSetting(16, 0);
						roundOver = false;
						savedDeck = null;
						saveSettings();
						leftLabel = getString(4);
						rightLabel = "";
					}
				}
			}
			else
			{
				System.out.println("solitaireGame.securedCards  " + solitaire.tableSum);
				// Without cash mode, fewer than 52 cards on the table is a loss reported with
				// string 50.
				if (solitaire.tableSum < 52)
				{
					bodyLines = wrapText(getString(50) + " " + getString(61), solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
					leftLabel = getString(1);
					rightLabel = getString(2);
				}
				else
				{
					// todas las cartas colocadas
					if (soundMode == 2 && soundOn)
						winSound.play();
					// The code treats 20 ticks as one second. For example, score 1000 after 6000
					// ticks (300 seconds) becomes 1000 * 300 / 300 = 1000.
					solitaire.score = solitaire.score * 300 / (solitaire.elapsedTicks / 20);
					String needZeroMin = "";
					String needZeroSec = "";
					// Minutes and seconds are padded to two digits, so 1500 ticks, or 75 seconds,
					// print as "01:15".
					if (solitaire.elapsedTicks / 20 / 60 < 10)
					{
						needZeroMin = "0";
					}
					if (solitaire.elapsedTicks / 20 % 60 < 10)
					{
						needZeroSec = "0";
					}
					bodyLines = wrapText(getString(49) + " " + solitaire.score + " " + getString(62) + " " + needZeroMin + solitaire.elapsedTicks / 20 / 60 + ":" + needZeroSec + solitaire.elapsedTicks / 20 % 60, solitaire.panelWidth - solitaire.padBase * 2, 0, 0, 1);
					leftLabel = getString(4);
					rightLabel = "";
				}
			}
			// With the banner shown, the report is skipped and the main menu is loaded by a nested
			// call. The sizing code below still runs on the card table's fields.
			if (solitaire.bannerShown)
			{
				setScreen(8);
			}
			else
			{
				// The panel starts 133 pixels down, below the result image, or 5 pixels down when
				// that image is missing. textTop then moves image and panel together.
				solitaire.panelY = 133;
				if (loadImage("CATWOMAN2") == null)
					solitaire.panelY = 5;
				System.out.println("solitaireGame.textAreaHeight " + solitaire.panelHeight);
				// The height fits the wrapped lines plus padding and 4 pixels.
				solitaire.panelHeight = bodyLines.length * lineHeight + 4 + 2 * solitaire.padBase;
				System.out.println("solitaireGame.textAreaHeight " + solitaire.panelHeight);
				// Centres the block formed by the image offset and the panel within the area above
				// the labels.
				textTop = (canvasHeight - lineHeight - 4) / 2 - (solitaire.panelY + solitaire.panelHeight) / 2;
				if (textTop < 5)
				{
					textTop = (canvasHeight - lineHeight - 4) / 2 - (solitaire.panelY + solitaire.panelHeight) / 2;
				}
				solitaire.panelY += textTop;
				solitaire.textStartY = solitaire.panelY - 2 + solitaire.padBase - lineHeight + 2;
				// A panel that would reach the label row is shortened to end 3 pixels above it.
				if (solitaire.panelY + solitaire.panelHeight > canvasHeight - lineHeight)
				{
					solitaire.panelHeight += canvasHeight - lineHeight - solitaire.panelY - solitaire.panelHeight - 3;
				}
				System.out.println("solitaireGame.textAreaHeight " + solitaire.panelHeight);
				// The screen code is set directly rather than through setScreen, so the images and
				// bodyLines loaded here stay in memory for screen 21.
				screen = 21;
			}

			// ajustar el ancho del panel a la linea mas larga
			int maxWidth = 0;
			// The panel widens to the longest wrapped line, measured in the big font with spacing
			// 1, and is then centred. It is limited to the canvas width minus 6.
			if (bodyLines != null)
			{
				for (int k = 0; k < bodyLines.length; k++)
				{
					if (maxWidth < measureText(bodyLines[k], 1, true))
					{
						maxWidth = measureText(bodyLines[k], 1, true);
					}
				}
			}
			else
			{
				maxWidth = canvasWidth;
			}
			if (solitaire.panelWidth - 2 * solitaire.padBase < maxWidth)
			{
				solitaire.panelWidth = maxWidth + 2 * solitaire.padBase;
			}
			if (solitaire.panelWidth > canvasWidth)
				solitaire.panelWidth = canvasWidth - 6;
			solitaire.panelX = (canvasWidth - solitaire.panelWidth) / 2;
		}
		else if (screen == 14 || screen == 15)
		{
			setLabels(-1, 6, -1);
			// Screen 14 shows string 25 and screen 15 string 130. Canvases up to 120 pixels wide
			// wrap with letter spacing -1.
			if (canvasWidth > 120)
				bodyLines = wrapText(getString(screen == 14 ? 25 : 130), canvasWidth - 10, 20, 0, 0);
			else
				bodyLines = wrapText(getString(screen == 14 ? 25 : 130), canvasWidth - 10, 20, 0, -1);
			patternImage = loadImage("PATTERN");
		}
		// Reached by every path except the screen 7 diversion, which sets the flag itself.
		screenReady = true;
	}

	private void stopMusic()
	{
		// musicTrack is -1 exactly when no track was started or the last one was stopped here.
		if (musicTrack != -1)
		{
			musicTracks[musicTrack].stop();
			musicTrack = -1;
		}
	}

	private void playMusic(int track)
	{
		// Asking for the track already playing does nothing, so repeated calls from a screen do
		// not restart it.
		if (track == musicTrack && track != -1) return;
		stopMusic();
		// Music starts only in mode 1 with sound on. Otherwise musicTrack stays -1 after the stop
		// above.
		if (musicTrack == -1 && soundMode == 1 && track != -1 && soundOn)
		{
			if (track != 0 && track != 3)
			{
				// derrota y victoria suenan una vez
				musicTracks[track].play(1);
			}
			else
			{
				// menu y partida en bucle
				musicTracks[track].play(-1);
			}
			musicTrack = track;
		}
	}

	private void endRound(boolean won)
	{
		// Screens 19 and 20 last one tick, because tick moves straight from either to
		// setScreen(17).
		tick = 0;
		if (won)
		{
			screen = 19;
			playMusic(2);
			return;
		}
		screen = 20;
		playMusic(1);
	}

	// ancho en pixels de un texto; bigFont elige la tabla de la fuente grande
	public final int measureText(String text, int tracking, boolean bigFont)
	{
		// The result is the sum of the character widths plus tracking between characters. "AB"
		// with widths 5 and 6 and tracking 1 measures 12, and an empty string gives -tracking.
		int strLen = text.length();
		int width = (strLen - 1) * tracking;

		if (bigFont)
		{
			for (int i = 0; i < strLen; i++)
			{
				width += bigCharWidths[text.charAt(i) & 0xFF];
			}
		}
		else
		{
			for (int i = 0; i < strLen; i++)
			{
				width += charWidths[text.charAt(i) & 0xFF];
			}
		}
		return width;
	}

	// =====================================================================
	// Dibuja una lista de lineas con desplazamiento vertical
	// layout: 0 = desde x, 1 = centrado en x
	// =====================================================================
	private void drawList(Graphics g, String[] lines, int areaWidth, int areaHeight, int startX, int startY, int letterSpacing, int fontId, int layout)
	{
		// bigFontUsed only controls measuring; drawText still chooses the font by fontId.
		if (lines == null) return;

		boolean bigFontUsed;
		if (fontId != 0 && fontId != 4)
			bigFontUsed = false;
		else
			bigFontUsed = true;

		// Keys are read but not cleared, so holding a key scrolls one line per frame. The scroll
		// stops where the last line reaches the bottom of the area.
		if (keyUp)
		{
			textScroll--;
			if (textScroll < 0)
				textScroll = 0;
		}
		if (keyDown)
		{
			textScroll++;
			if (textScroll > lines.length - areaHeight / lineHeight)
			{
				textScroll = lines.length - areaHeight / lineHeight;
			}
			if (textScroll < 0) textScroll = 0;
		}

		// visible is the number of whole lines that fit, or fewer when the list is shorter.
		int visible = areaHeight / lineHeight;
		if (lines.length < visible)
			visible = lines.length;

		// Layout 0 centres the markers within areaWidth from startX. Layout 1 centres them on
		// startX, as it does each line.
		if (textScroll > 0)
		{
			if (layout == 0)
			{
				drawText(g, "{", startX + (areaWidth - measureText("{", letterSpacing, bigFontUsed)) / 2, startY + 2, letterSpacing, fontId, 0, 0);
			}
			if (layout == 1)
			{
				drawText(g, "{", startX - measureText("{", letterSpacing, bigFontUsed) / 2, startY + 2, letterSpacing, fontId, 0, 0);
			}
		}

		// The first line is drawn one row below startY, leaving the top row for the "{" marker.
		int y = startY + lineHeight;
		if (layout == 1)
		{
			for (int i = 0; i < visible; i++)
			{
				drawText(g, lines[i + textScroll], startX - measureText(lines[i + textScroll], letterSpacing, bigFontUsed) / 2, y, letterSpacing, fontId, 0, 0);
				y += lineHeight;
			}
		}
		else if (layout == 0)
		{
			for (int i = 0; i < visible; i++)
			{
				drawText(g, lines[i + textScroll], startX, y, letterSpacing, fontId, 0, 0);
				y += lineHeight;
			}
		}
		// "}" is drawn just below the last visible line whenever lines remain below it.
		if (visible + textScroll < lines.length)
		{
			if (layout == 0)
			{
				drawText(g, "}", startX + (areaWidth - measureText("}", letterSpacing, bigFontUsed)) / 2, y - 1, letterSpacing, fontId, 0, 0);
			}
			if (layout == 1)
			{
				drawText(g, "}", startX - measureText("}", letterSpacing, bigFontUsed) / 2, y - 1, letterSpacing, fontId, 0, 0);
			}
		}
	}

	// =====================================================================
	// Pausa: abre el menu de la partida
	// =====================================================================
	public final void pauseGame()
	{
		clearKeys();
		// Acts only during play, and only when the soft-key menu has not already been opened. The
		// saved* fields snapshot the panel so the resume branch in tick can restore it.
		if (screen == 13 && !dialogPending)
		{
			dialogPending = true;
			dialogOpen = true;
			dialogCommit = false;

			savedMessageShown = solitaire.messageShown;
			savedPanelWidth = solitaire.panelWidth;
			savedPanelHeight = solitaire.panelHeight;
			savedPanelY = solitaire.panelY;
			savedPanelX = solitaire.panelX;
			savedMenuItems = solitaire.menuItems;
			savedTextStartY = solitaire.textStartY;
			savedMenuVisible = solitaire.menuVisible;
			menuLines1 = wrapLines(54, canvasWidth - 20, 1);
			menuLines2 = wrapLines(46, canvasWidth - 20, 1);
			solitaire.messageShown = true;
			solitaire.panelWidth = canvasWidth - 10;
			if (cashMode)
			{
				// Cash mode sizes the panel for both wrapped choices, and the plain game for the
				// second choice only, each with two extra rows.
				solitaire.panelHeight = (menuLines1.length + menuLines2.length + 2) * lineHeight;
			}
			else
			{
				solitaire.panelHeight = (menuLines2.length + 2) * lineHeight;
			}
			solitaire.panelY = canvasHeight / 2 - solitaire.panelHeight / 2;
			solitaire.panelX = 5;
			solitaire.menuItems = null;
			solitaire.textStartY = canvasHeight / 2 - lineHeight;
			solitaire.menuVisible = false;
			solitaire.tableSum = solitaire.computeTableSum();
			setLabels(4, 6, -1);
		}
	}

	// =====================================================================
	// Actualizacion por frame
	// =====================================================================
	public final void tick()
	{
		// The frame counter advances before any screen code runs; setScreen resets it.
		tick++;

		if (screen == 13)
		{
			// With no panel open, the right soft key alone opens the in-game menu, and otherwise
			// keys go to the card table.
			if (!dialogOpen)
			{
				if (softRight && !softLeft)
				{
					// abrir el menu de la partida
					if (soundMode == 2 && soundOn)
						clickSound.play();
					dialogCommit = false;
					dialogOpen = true;
					softRight = false;
					dialogPending = true;

					// Snapshot of the card table's panel fields, restored when the menu is left
					// with the right key.
					savedMessageShown = solitaire.messageShown;
					savedPanelWidth = solitaire.panelWidth;
					savedPanelHeight = solitaire.panelHeight;
					savedPanelY = solitaire.panelY;
					savedPanelX = solitaire.panelX;
					savedMenuItems = solitaire.menuItems;
					savedTextStartY = solitaire.textStartY;
					savedMenuVisible = solitaire.menuVisible;
					solitaire.messageShown = true;
					if (canvasHeight > 100)
					{
						menuLines1 = wrapLines(54, canvasWidth - 20, 1);
						menuLines2 = wrapLines(46, canvasWidth - 20, 1);

						solitaire.panelWidth = canvasWidth - 10;
						if (cashMode)
						{
							solitaire.panelHeight = (menuLines1.length + menuLines2.length) * lineHeight + 2 * lineHeight;
						}
						else
						{
							solitaire.panelHeight = menuLines2.length * lineHeight + 2 * lineHeight;
						}
						solitaire.panelY = canvasHeight / 2 - solitaire.panelHeight / 2;
						solitaire.panelX = 5;
						solitaire.menuItems = null;
						solitaire.textStartY = canvasHeight / 2 - lineHeight;
					}
					else
					{
						// Screens 100 pixels tall or less wrap the choices nearly full-width and
						// add four spare rows instead of two.
						menuLines1 = wrapLines(54, canvasWidth - 2, 1);
						menuLines2 = wrapLines(46, canvasWidth - 2, 1);

						solitaire.panelWidth = canvasWidth - 4;
						if (cashMode)
						{
							solitaire.panelHeight = (menuLines1.length + menuLines2.length) * lineHeight + 4 * lineHeight;
						}
						else
						{
							solitaire.panelHeight = menuLines2.length * lineHeight + 4 * lineHeight;
						}
						solitaire.panelY = canvasHeight / 2 - solitaire.panelHeight / 2;
						solitaire.panelX = 2;
						solitaire.menuItems = null;
						solitaire.textStartY = canvasHeight / 2 - lineHeight;
					}

					solitaire.menuVisible = false;
					// tableSum is refreshed so the menu can show the current count.
					solitaire.tableSum = solitaire.computeTableSum();
					setLabels(4, 6, -1);
					return;
				}

				// The left label appears only while the card table's overlay is active.
				if (!solitaire.overlayActive)
				{
					leftLabel = "";
					rightLabel = getString(6);
				}
				else
				{
					leftLabel = getString(4);
					rightLabel = getString(6);
				}

				// When the table does not take the input, all keys are cleared.
				if (!solitaire.handleInput(softLeft, keyLeft, keyRight, keyUp, keyDown, keyFire, key1, key2, key3, key4, key5, key6, key7, key8, key9))
				{
					clearKeys();
				}

				// 0 = en juego, 1 = ganada, otro = perdida
				int status = solitaire.gameStatus();
				if (status != 0)
				{
					if (status == 1)
					{
						// The table's images are released before endRound moves to the result
						// screens.
						solitaire.releaseImages();
						endRound(true);
						return;
					}
					solitaire.releaseImages();
					endRound(false);
					return;
				}
			}
			else if (readSetting(15) == 0)
			{
				// cerrar las instrucciones iniciales
				if (softLeft)
				{
					// Closing the first-time panel writes 1 to slot 15 and saves, so the panel is
					// not opened again.
					dialogOpen = false;
					clearKeys();
					writeSetting(15, 1);
					saveSettings();
					rightLabel = getString(6);
					if (cashMode)
						leftLabel = getString(4);
					else
						leftLabel = "";
					solitaire.messageShown = false;
					// A cash game begins with showOverlay once the instructions close.
					if (cashMode)
					{
						solitaire.showOverlay("AAA", 10);
						return;
					}
				}
			}
			else
			{
				// Up and down move menuChoice within 0..1 and are consumed. Only cash mode draws
				// two choices.
				if (keyUp)
				{
					menuChoice--;
					if (menuChoice < 0)
						menuChoice = 0;
					keyUp = false;
				}
				else if (keyDown)
				{
					menuChoice++;
					if (menuChoice > 1)
						menuChoice = 1;
					keyDown = false;
				}
				if (dialogCommit)
				{
					// With dialogCommit set, the left key resets the game in place and the right
					// key closes the menu, both without restoring the snapshot.
					if (softLeft)
					{
						softLeft = false;
						if (soundMode == 2 && soundOn)
							clickSound.play();
						dialogCommit = false;
						dialogOpen = false;
						solitaire.resetGame();
						setLabels(-1, 6, -1);
						return;
					}
					if (softRight)
					{
						if (soundMode == 2 && soundOn)
							clickSound.play();
						dialogOpen = false;
						softRight = false;
						setLabels(-1, 6, -1);
						return;
					}
				}
				else
				{
					// In the plain game, confirming the single choice restores the snapshot and
					// ends the round as a loss through the loading footer.
					if ((keyFire || softLeft) && !cashMode)
					{
						dialogPending = false;
						if (soundMode == 2 && soundOn)
							clickSound.play();
						solitaire.messageShown = savedMessageShown;
						solitaire.panelWidth = savedPanelWidth;
						solitaire.panelHeight = savedPanelHeight;
						solitaire.panelY = savedPanelY;
						solitaire.panelX = savedPanelX;
						solitaire.menuItems = savedMenuItems;
						solitaire.textStartY = savedTextStartY;
						solitaire.menuVisible = savedMenuVisible;
						skipIntro = true;
						solitaire.releaseImages();
						endRound(false);
						return;
					}
					// Choice 0 saves the cash game and returns to the main menu. Slot 16 is 1 only
					// when the banner was not shown, so the saved table state is reloaded only in
					// that case.
					if ((keyFire || softLeft) && menuChoice == 0 && cashMode)
					{
						// guardar la partida y volver al menu
						dialogPending = false;
						if (soundMode == 2 && soundOn)
							clickSound.play();
						skipIntro = true;
						writeSetting(12, 1);
						writeSetting(13, solitaire.money);
						savedDeck = solitaire.saveState();
						for (int i = 0; i < 290; i++)
						{
							writeSetting(17 + i, savedDeck[i]);
						}
						if (!solitaire.bannerShown)
						{
							writeSetting(16, 1);
						}
						else
						{
							writeSetting(16, 0);
						}
						saveSettings();
						savedDeck = null;
						solitaire.releaseImages();
						setScreen(8);
						return;
					}
					// Choice 1 ends the cash round as a loss.
					if ((keyFire || softLeft) && menuChoice == 1 && cashMode)
					{
						dialogPending = false;
						if (soundMode == 2 && soundOn)
							clickSound.play();
						skipIntro = true;
						solitaire.releaseImages();
						endRound(false);
						return;
					}
					// The right key resumes play and restores every snapshot field.
					if (softRight)
					{
						dialogPending = false;
						if (soundMode == 2 && soundOn)
							clickSound.play();
						dialogOpen = false;
						softRight = false;
						solitaire.messageShown = savedMessageShown;
						solitaire.panelWidth = savedPanelWidth;
						solitaire.panelHeight = savedPanelHeight;
						solitaire.panelY = savedPanelY;
						solitaire.panelX = savedPanelX;
						solitaire.menuItems = savedMenuItems;
						solitaire.textStartY = savedTextStartY;
						solitaire.menuVisible = savedMenuVisible;
						setLabels(-1, 6, -1);
						return;
					}
				}
			}
		}
		else if (screen == 19)
		{
			// Screens 19 and 20 only pass through to the report.
			setScreen(17);
			return;
		}
		else if (screen == 20)
		{
			setScreen(17);
			return;
		}
		else if (screen == 1)
		{
			// logo y carga por pasos
			if (logoScreen.frame < 18)
			{
				// Loading is held until the logo animation reaches frame 18, advancing one frame
				// per tick.
				logoScreen.advance();
				return;
			}
			// After that, every third tick advances two frames and runs one load step, so loading
			// shares time with the animation.
			if (tick > 2)
			{
				logoScreen.advance();
				logoScreen.advance();
				tick = 0;
				if (loadStep == 0)
				{
					language = 0;
					nameBuffer = new StringBuffer("A");
					nameBuffer.setLength(5);
					// Slot 14 at 0 resets the money and save slots to a fresh game with 540 and no
					// saved table.
					if (readSetting(14) == 0)
					{
						writeSetting(14, 1);
						writeSetting(10, lastCash);
						writeSetting(11, 0);
						writeSetting(13, 540);
						writeSetting(16, 0);
						savedDeck = null;
						writeSetting(12, 0);
						saveSettings();
					}
					// Slot 0 at 0 marks a first run: local table 0 gets eight default entries, the
					// name becomes "A" followed by four spaces, and slot 15 is set to 0 so the
					// instructions show in the first game.
					if (readSetting(0) == 0)
					{
						// primera ejecucion: tabla de records por defecto
						writeSetting(0, 1);
						for (int i = 0; i < 1; i++)
						{
							addScore(500, "ELIOT", 0);
							addScore(450, "JIM  ", 0);
							addScore(400, "AL   ", 0);
							addScore(350, "SCOOP", 0);
							addScore(300, "FRANK", 0);
							addScore(250, "MIKE ", 0);
							addScore(200, "PAT  ", 0);
							addScore(150, "TOMMY", 0);
						}

						for (int i = 1; i < 5; i++)
							nameBuffer.setCharAt(i, ' ');
						for (int i = 0; i < 5; i++)
							writeSetting(4 + i, nameBuffer.charAt(i));

						lastCash = 0;
						writeSetting(10, lastCash);
						writeSetting(11, 0);
						writeSetting(13, 540);
						writeSetting(14, 1);
						writeSetting(15, 0);
						savedDeck = null;
						writeSetting(12, 0);
						saveSettings();
					}
					else
					{
						// Slot 12 marks a saved cash game. The table state is read back only when
						// slot 16 is also set, and the money always comes from slot 13.
						if (readSetting(12) == 0)
						{
							savedDeck = null;
						}
						else
						{
							if (readSetting(16) != 0)
							{
								savedDeck = new int[290];
								for (int i = 0; i < 290; i++)
								{
									savedDeck[i] = readSetting(17 + i);
								}
							}
							solitaire.money = readSetting(13);
						}
						for (int i = 0; i < 5; i++)
							nameBuffer.setCharAt(i, (char) readSetting(4 + i));
					}
				}
				// Fonts load before text, and text before the palette. Later steps and every
				// screen measure with these tables.
				if (loadStep == 1)
				{
					loadFonts();
				}
				if (loadStep == 2)
				{
					loadText(true);
				}
				if (loadStep == 3)
				{
					// paleta de colores
					DataReader paletteFile = openData("C");
					// The "C" file is read in a fixed order. Values not kept are read and dropped
					// so the later ones stay in place, and textColor ends as bgColor.
					bgColor = paletteFile.readInt();
					panelColor = paletteFile.readInt();
					paletteFile.readInt();
					lineColor = paletteFile.readInt();
					textColor = paletteFile.readInt();
					textColor = paletteFile.readInt();
					paletteFile.readInt();
					textColor = bgColor;
					paletteFile.readInt();
					paletteFile.readInt();
					normalColor = paletteFile.readInt();
					highlightColor = paletteFile.readInt();
					alertColor = paletteFile.readInt();
					redSuitColor = paletteFile.readInt();
					dividerColor = paletteFile.readInt();
					cursorColor = paletteFile.readInt();
					panelFillColor = paletteFile.readInt();
					panelBorderColor = paletteFile.readInt();
					frameFillColor = paletteFile.readInt();
					frameOuterColor = paletteFile.readInt();
					frameMidOuterColor = paletteFile.readInt();
					frameMidInnerColor = paletteFile.readInt();
					frameInnerColor = paletteFile.readInt();
					setLabels(-1, -1, -1);
					footerHeight = 16;
				}
				if (loadStep == 4)
				{
					loadImage("ICONS");
				}
				if (loadStep == 5)
				{
					// Indexes 0 to 3 match the track numbers passed to playMusic.
					musicTracks = new MusicTrack[4];
					musicTracks[0] = loadMusic("MMENU");
					musicTracks[1] = loadMusic("MLOSE");
					musicTracks[2] = loadMusic("MWIN");
					musicTracks[3] = loadMusic("INGAME");
				}
				if (loadStep == 6)
				{
					winSound = loadSound("WIN", 0);
					clickSound = loadSound("ACCEPT", 0);
				}
				if (loadStep == 7)
				{
					shuffleSound = loadSound("TASOWANIE", 0);
					takeCardSound = loadSound("TAKE_CARD", 0);
				}
				if (loadStep == 8)
				{
					coinSound = loadSound("COIN", 0);
				}
				if (loadStep == 9)
				{
					// Slot 1 at 0 means no language was ever confirmed, so screen 2 opens in
					// first-run mode. The return skips loadStep++, which no longer matters once
					// the screen has changed.
					if (readSetting(1) == 0)
					{
						// idioma aun sin elegir
						pendingLanguage = -1;
						setScreen(2);
						return;
					}

					language = readSetting(2);
					// Labels were loaded in step 2, so only the string table for the stored
					// language is opened here.
					loadText(false);
					setScreen(6);
				}
				loadStep++;
				return;
			}
		}
		else if (screen == 2)
		{
			if (keyRight || keyDown)
			{
				keyRight = false;
				keyDown = false;
				if (soundMode == 2 && soundOn && pendingLanguage != -1)
					clickSound.play();

				// Every value 0 to 5 sets found, so the loop always runs once and just wraps: 5
				// plus one step gives 0.
				int found = 0;
				do
				{
					language++;
					if (language >= 6) language = 0;
					if (language == 0) found = 1;
					if (language == 1) found = 1;
					if (language == 2) found = 1;
					if (language == 3) found = 1;
					if (language == 4) found = 1;
					if (language == 5) found = 1;
				}
				while (found == 0);
				// The labels switch to the newly shown language at once, before the choice is
				// confirmed.
				int ofs = language << 2;
				leftLabel = labels[ofs + 2];
				if (pendingLanguage != -1)
					rightLabel = labels[ofs + 3];
				else
					rightLabel = "";
			}
			if (keyLeft || keyUp)
			{
				if (soundMode == 2 && soundOn && pendingLanguage != -1)
					clickSound.play();
				keyLeft = false;
				keyUp = false;

				int found = 0;
				do
				{
					language--;
					if (language < 0) language = 5;
					if (language == 0) found = 1;
					if (language == 1) found = 1;
					if (language == 2) found = 1;
					if (language == 3) found = 1;
					if (language == 4) found = 1;
					if (language == 5) found = 1;
				}
				while (found == 0);
				int ofs = language << 2;
				leftLabel = labels[ofs + 2];
				if (pendingLanguage != -1)
					rightLabel = labels[ofs + 3];
				else
					rightLabel = "";
			}
			if (keyFire || softLeft)
			{
				if (soundMode == 2 && soundOn && pendingLanguage != -1)
					clickSound.play();
				// Confirming stores the choice in slots 1 and 2 and reloads the strings. First-run
				// selection then goes through the loading footer to the sound question, and
				// otherwise it returns to options.
				writeSetting(1, 1);
				writeSetting(2, language);
				saveSettings();

				loadText(false);
				if (pendingLanguage == -1)
				{
					skipIntro = true;
					setScreen(6);
				}
				else
				{
					setScreen(10);
				}
			}
			// Cancelling restores pendingLanguage. The strings were not reloaded while browsing,
			// so they still match that language.
			if (softRight && pendingLanguage != -1)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				language = pendingLanguage;
				setScreen(10);
				return;
			}
		}
		else if (screen == 6)
		{
			// The right key starts with sound off; the left key or fire starts with it on.
			if (softLeft || keyFire || softRight)
			{
				if (softRight)
					soundOn = false;
				else
					soundOn = true;
				skipIntro = true;
				setScreen(5);
				return;
			}
		}
		else if (screen == 5)
		{
			// The splash closes on a key press or after 50 ticks.
			if (softLeft || key5 || keyFire || tick > 50)
			{
				setScreen(8);
				return;
			}
		}
		else if (screen == 7)
		{
			// The footer shows for five ticks before the requested screen loads.
			if (tick > 4)
			{
				setScreen(returnScreen);
				return;
			}
		}
		else if (screen == 21)
		{
			if (cashMode)
			{
				// An empty left label disables the left key. Without a pending level, bankruptcy
				// or final-level message, it starts another round, or returns to the menu after a
				// finished run.
				if ((softLeft || keyFire || key5) && leftLabel != "")
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					if (!hasLevelUp && !hasLevelDown && !lastLevel && !bankrupt)
					{
						if (!winSeen && !roundOver)
						{
							setScreen(13);
						}
						else
						{
							winSeen = false;
							setScreen(8);
						}
					}
					else
					{
						setScreen(17);
					}
				}
				// roundOver is set after setScreen(17), which clears it. So when a pending message
				// is shown first, its left key leads to the menu instead of another round.
				if (softRight && rightLabel != "")
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					if (!hasLevelUp && !hasLevelDown && !lastLevel && !bankrupt)
					{
						skipIntro = true;
						setScreen(8);
					}
					else
					{
						setScreen(17);
					}
					roundOver = true;
					return;
				}
			}
			else
			{
				if ((softLeft || keyFire || key5) && leftLabel != "")
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					// In the plain game, label 4 on the left appears only after all cards are
					// placed, and it leads to name entry; otherwise the left key starts a new
					// game.
					if (leftLabel.equals(getString(4)))
					{
						setScreen(12);
					}
					else
					{
						setScreen(13);
					}
				}
				if (softRight && rightLabel != "")
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					setScreen(8);
					return;
				}
			}
		}
		else if (screen == 22)
		{
			// Every 21 ticks the framed image moves to a random spot that keeps it fully on
			// screen.
			if (tick > 20)
			{
				tick = 0;
				logoX = random(canvasWidth - patternImage.getWidth());
				logoY = random(canvasHeight - patternImage.getHeight());
			}
			if (keyFire || key5)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				skipIntro = true;
				setScreen(8);
				return;
			}
		}
		else if (screen == 12)
		{
			// introducir el nombre
			softRight = false;
			// Left and right move between the five letters and wrap around.
			if (keyLeft)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				keyLeft = false;
				cursorIndex--;
				if (cursorIndex < 0) cursorIndex = 4;
			}
			if (keyRight)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				keyRight = false;
				cursorIndex++;
				if (cursorIndex >= 5) cursorIndex = 0;
			}
			// Up or fire steps forward through the letters, and down steps back. The first
			// position cycles A to Z only, while the other positions include a space: 'Z' plus up
			// gives ' ', then 'A'.
			char letter = nameBuffer.charAt(cursorIndex);
			if (keyUp || keyFire)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				keyUp = false;
				keyFire = false;
				if (letter == ' ')
				{
					letter = 'A';
				}
				else if (++letter > 'Z')
				{
					letter = cursorIndex == 0 ? 'A' : ' ';
				}
			}
			if (keyDown)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				keyDown = false;
				if (letter == ' ')
				{
					letter = 'Z';
				}
				else if (--letter < 'A')
				{
					letter = cursorIndex == 0 ? 'Z' : ' ';
				}
			}
			nameBuffer.setCharAt(cursorIndex, letter);
			if (softLeft)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				// The name is stored in slots 4 to 8, the score is added to local table 0, and its
				// index is kept for highlighting.
				for (int i = 0; i < 5; i++)
					writeSetting(4 + i, nameBuffer.charAt(i));
				savedScore = solitaire.score;
				playerName = nameBuffer.toString();
				lastRank = addScore(solitaire.score, nameBuffer.toString(), 0);
				saveSettings();
				skipIntro = true;
				// Screen 40 asks whether to submit. Both its answers reach the tables with
				// nextScreenCode 41.
				nextScreenCode = 41;
				setScreen(40);
				return;
			}
		}
		else if (screen == 8)
		{
			// parpadeo de las estrellas
			for (int i = 0; i < 30; i++)
			{
				// Each star's grey level moves by one per tick and bounces between 100 and 240.
				starBright[i] += starDelta[i];
				if (starBright[i] < 100)
				{
					starBright[i] = 100;
					starDelta[i] = -starDelta[i];
				}
				if (starBright[i] > 240)
				{
					starBright[i] = 240;
					starDelta[i] = -starDelta[i];
				}
			}

			// Panel animation runs only when the "SHADOWS" image loaded.
			if (shadowsImage != null)
			{
				updateFlash();
				updateNeon();
				updateSign();
			}

			// movimiento de las nubes
			cloudX1 += 8;
			// Clouds move 8/16 and 10/16 pixel per tick and wrap back to the left edge once fully
			// past the right one.
			cloudX2 += 10;
			if (cloudsImage != null)
			{
				if (cloudX1 >> 4 > canvasWidth)
				{
					cloudX1 = -(cloudsImage.getWidth() << 4);
				}
				if (cloudX2 >> 4 > canvasWidth)
				{
					cloudX2 = -(cloudsImage.getWidth() << 4);
				}
				if (cloudX1 >> 4 < -cloudsImage.getWidth())
				{
					cloudX1 = canvasWidth << 4;
				}
				if (cloudX2 >> 4 < -cloudsImage.getWidth())
				{
					cloudX2 = canvasWidth << 4;
				}
			}

			// The cursor moves before the labels are set, so the left label matches the item now
			// selected.
			updateMenuCursor();

			// sin partida guardada no se puede continuar
			if (selectedItem == 2 && (readSetting(12) != 1 || readSetting(14) == 0))
			{
				// The continue item is disabled, shown by an empty left label, unless slot 12 is 1
				// and slot 14 is nonzero.
				leftLabel = "";
			}
			else
			{
				leftLabel = getString(4);
			}
			if (keyFire || key5 || softLeft)
			{
				keyFire = false;
				softLeft = false;
				key5 = false;
				if (selectedItem == 0)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					cashMode = false;
					skipIntro = true;
					savedDeck = null;
					setScreen(13);
					return;
				}
				if (selectedItem == 1)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					cashMode = true;
					// A cash game with no save starts at once. With a save, screen 9 asks before
					// the save is discarded.
					if (readSetting(12) == 0)
					{
						skipIntro = true;
						setScreen(13);
						return;
					}
					setScreen(9);
					clearKeys();
					return;
				}
				// Continue loads the table state from slots 17 to 306 when slot 16 is set, then
				// clears slot 16 so the same state is not loaded twice.
				if (selectedItem == 2 && readSetting(12) != 0 && readSetting(14) != 0)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					cashMode = true;
					if (readSetting(16) != 0)
					{
						savedDeck = new int[290];
						for (int i = 0; i < 290; i++)
						{
							savedDeck[i] = readSetting(17 + i);
						}
						writeSetting(16, 0);
						saveSettings();
					}
					setScreen(13);
					return;
				}
				// The menu built in setScreen(8) has eight items, so each item is handled by a
				// test on the eight-item count.
				if (selectedItem == 5 && menuItems.length == 8)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					setScreen(10);
					return;
				}
				if (selectedItem == 3)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					rank = -1;
					lastRank = -1;
					setScreen(33);
					return;
				}
				if (selectedItem == 4)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					setScreen(15);
					return;
				}
				if (selectedItem == 6 && menuItems.length == 8
						|| selectedItem == 5 && menuItems.length == 7)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					skipIntro = true;
					setScreen(14);
					return;
				}
				if (selectedItem == 7 && menuItems.length == 8
						|| selectedItem == 6 && menuItems.length == 7)
				{
					// salir
					stopMusic();
					// Settings are saved before exitApp.
					saveSettings();
					exitApp();
				}
				return;
			}
		}
		else if (screen == 9)
		{
			if (softLeft)
			{
				// empezar de cero
				lastCash = 0;
				// Starting over resets the money to 540 and clears the saved-game slots before
				// play.
				writeSetting(10, lastCash);
				writeSetting(11, 0);
				savedDeck = null;
				writeSetting(13, 540);
				solitaire.money = 540;
				writeSetting(12, 0);
				saveSettings();
				skipIntro = true;
				setScreen(13);
				return;
			}
			if (softRight)
			{
				setLabels(4, -1, -1);
				setScreen(8);
				return;
			}
		}
		else if (screen == 10)
		{
			updateMenuCursor();

			if (keyFire || key5 || softLeft)
			{
				keyFire = false;
				softLeft = false;
				key5 = false;
				if (selectedItem == 0)
				{
					// apagado -> musica -> efectos -> apagado
					if (!soundOn)
					{
						soundOn = true;
						soundMode = 1;
						// Turning sound on starts in music mode with the menu track.
						playMusic(0);
					}
					else if (soundMode == 1)
					{
						stopMusic();
						soundMode = 2;
					}
					else
					{
						// Turning sound off also resets the mode to 1; the playMusic call then
						// plays nothing because soundOn is false.
						soundOn = false;
						soundMode = 1;
						playMusic(0);
					}
					String soundMenu = getString(15) + " ";
					int soundStringId;
					if (!soundOn)
					{
						soundStringId = 18;
					}
					else if (soundMode == 1)
					{
						soundStringId = 16;
					}
					else
					{
						soundStringId = 17;
					}
					// The sound item is relabelled in place, keeping the cursor and scroll state.
					setMenuItem(0, soundMenu + getString(soundStringId));
					// The click comes after the change, so it sounds only when the new mode is
					// effects.
					if (soundMode == 2 && soundOn)
						clickSound.play();
				}
				if (selectedItem == 1)
				{
					if (soundMode == 2 && soundOn)
						clickSound.play();
					// The current language is kept so that cancelling on screen 2 can restore it.
					pendingLanguage = language;
					setScreen(2);
				}
			}
			if (softRight)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				softRight = false;
				// Leaving options stores the sound mode in slot 3.
				writeSetting(3, soundMode);
				saveSettings();
				skipIntro = true;
				setScreen(8);
				return;
			}
		}
		else if (screen == 14 || screen == 15)
		{
			if (softRight)
			{
				if (soundMode == 2 && soundOn)
					clickSound.play();
				skipIntro = true;
				setScreen(8);
				return;
			}
		}
		else if (screen == 35)
		{
			if (softRight)
			{
				skipIntro = true;
				nextScreenCode = 33;
				// Label 69 on the right means the table was reached after name entry, so the right
				// key returns to the main menu instead of screen 33.
				if (rightLabel.equals(getString(69)))
				{
					setScreen(8);
					return;
				}
				nextScreenCode = 35;
				setScreen(33);
				return;
			}
		}
		else if (screen == 33)
		{
			updateMenuCursor();

			if (softRight)
			{
				softRight = false;
				skipIntro = true;
				setScreen(8);
			}

			if (softLeft || keyFire || key5)
			{
				clearKeys();

				// Item 0 opens the local table; item 1 goes to screen 39, which asks before
				// downloading.
				switch (selectedItem)
				{
					case 0:
						skipIntro = true;
						setScreen(35);
						return;
					case 1:
						skipIntro = true;
						setScreen(39);
						break;
					default:
						break;
				}
				return;
			}
		}
		else if (screen == 34)
		{
			// Same right-key rule as the local table.
			if (softRight)
			{
				skipIntro = true;
				if (rightLabel.equals(getString(69)))
				{
					nextScreenCode = 33;
					setScreen(8);
					return;
				}
				nextScreenCode = 34;
				setScreen(33);
				return;
			}
		}
		else if (screen == 40)
		{
			// The right key skips submitting and shows the local table. The left key submits
			// through screen 36 with scoreMode 40.
			if (softRight)
			{
				skipIntro = true;
				setScreen(35);
				return;
			}
			if (softLeft)
			{
				skipIntro = true;
				scoreMode = screen;
				setScreen(36);
				return;
			}
		}
		else if (screen == 39)
		{
			if (softRight)
			{
				skipIntro = true;
				// With no downloaded entries yet, declining returns to the score menu instead of
				// an empty table.
				if (getScore(0, 1) == 0)
				{
					setScreen(33);
					return;
				}
				setScreen(34);
				return;
			}
			if (softLeft)
			{
				skipIntro = true;
				scoreMode = screen;
				setScreen(36);
				return;
			}
		}
		else if (screen == 37)
		{
			if (softRight)
			{
				skipIntro = true;
				// After a failure, declining to retry leads to the menu or the score menu unless
				// the downloaded table has an entry above 1 at index 0.
				if (getScore(0, 1) <= 1)
				{
					if (nextScreenCode == 41)
					{
						setScreen(8);
						return;
					}
					setScreen(33);
					return;
				}
				setScreen(34);
				return;
			}
			if (softLeft)
			{
				skipIntro = true;
				scoreMode = 37;
				setScreen(36);
				return;
			}
		}
		else if (screen == 36)
		{
			// pantalla de conexion: se lanza la peticion en el tercer frame
			if (tick == 3)
			{
				// The request is sent on tick 3, after the connecting screen has been drawn, and
				// only once because tick keeps increasing. The reply then arrives through
				// handleReply or connectionFailed.
				if (scoreMode == 37)
				{
					scoreEntry.resend();
				}
				else if (scoreMode == 39)
				{
					scoreEntry.send(ScoreTable.buildTopRequest(8));
				}
				else
				{
					scoreEntry.send(scoreEntry.buildSubmitRequest(savedScore, playerName, " ", ""));
				}
				savedScore = 0;
				return;
			}
		}
		else if (screen == 38)
		{
			if (softLeft)
			{
				skipIntro = true;
				setScreen(39);
			}
		}
	}

	// =====================================================================
	// Texto a pantalla completa con desplazamiento
	// alignment: 0 = derecha, 1 = centro
	// =====================================================================
	private void drawCredits(Graphics g, int alignment)
	{
		// Lines are spaced charHeight + 3 apart. The text area is the canvas height minus eight
		// line pitches.
		int lineStep = charHeight + 3;
		int endLine = bodyLines.length;
		int totalTextHeight = endLine * lineStep - 3;
		int panelHeight = canvasHeight - (lineStep << 3);
		int textY;
		// Taller text is shown as a scrolled window of whole lines; shorter text is centred.
		// Example: canvasHeight 160 and charHeight 8 give a pitch of 11, an area of 72, 6 visible
		// lines, and a first textY of (160 - 66 - 11) >> 1 = 41.
		if (totalTextHeight > panelHeight)
		{
			textY = canvasHeight - panelHeight / lineStep * lineStep - lineStep >> 1;
		}
		else
		{
			textY = canvasHeight - totalTextHeight - lineStep >> 1;
		}
		// Half a pitch is added, so the text starts lower by that amount.
		textY += lineStep >> 1;

		int line;
		if (totalTextHeight > panelHeight)
		{
			if (keyUp)
			{
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			// cursorIndex is the first visible line, clamped so the window never passes the last
			// line. The keys are not cleared, so holding them scrolls every frame.
			int maxVisible = panelHeight / lineStep;
			if (keyDown)
			{
				cursorIndex++;
				if (cursorIndex >= bodyLines.length - maxVisible)
					cursorIndex = bodyLines.length - maxVisible;
			}
			endLine = maxVisible + cursorIndex;
			line = cursorIndex;
		}
		else
		{
			line = 0;
			cursorIndex = 0;
		}

		if (cursorIndex > 0)
		{
			drawText(g, "{", 0, textY - lineStep, 0, 16, 1, canvasWidth - measureText("{", 0, false));
		}

		for (; line < endLine; line++)
		{
			// Alignment 1 centres each line. Alignment 0 draws from x 8 with drawText's alignment
			// 0, which ignores the width passed.
			drawText(g, bodyLines[line], alignment == 0 ? 8 : 0, textY, 0, 16, alignment, canvasWidth - measureText(bodyLines[line], 0, false) - (alignment != 1 ? 8 : 0));
			textY += lineStep;
		}

		if (line != bodyLines.length)
		{
			drawText(g, "}", 0, textY + 3, 0, 16, 1, canvasWidth - measureText("}", 0, false));
		}
	}

	// =====================================================================
	// Dibuja la pantalla actual
	// =====================================================================
	public final void drawScreen(Graphics g)
	{
		// drawText leaves narrow clips behind, so every frame starts with a full-screen clip.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (screen == 13)
		{
			solitaire.paint(g);
			// While slot 15 is 0, the card table's panel shows the instructions with left-aligned
			// text.
			if (readSetting(15) == 0)
			{
				// instrucciones iniciales
				solitaire.paintMenu(g);
				drawList(g, bodyLines, solitaire.panelWidth - 2 * solitaire.padBase, solitaire.panelHeight - 2 * solitaire.padBase, solitaire.panelX + solitaire.padBase, solitaire.textStartY, 1, 0, 0);
			}
			else if (dialogOpen)
			{
				// menu de la partida
				solitaire.hintEnabled = false;
				// Style values are font ids; adding 4 switches the selected choice from font 0 to
				// font 4.
				int firstStyle = 0;
				int secondStyle = 0;
				g.setClip(0, 0, canvasWidth, canvasHeight);
				solitaire.paintMenu(g);
				// The choices start one row below the panel's top.
				int ypos = solitaire.panelY + lineHeight;
				if (cashMode)
				{
					if (menuChoice == 0)
						firstStyle += 4;

					for (int i = 0; i < menuLines1.length; i++)
					{
						// The x is centred by the caller; alignment 1 with maxWidth 0 adds no
						// shift.
						drawText(g, menuLines1[i], canvasWidth / 2 - measureText(menuLines1[i], 1, true) / 2, ypos, 1, firstStyle, 1, 0);
						ypos += lineHeight;
					}

					if (menuChoice == 1)
						secondStyle += 4;

					for (int i = 0; i < menuLines2.length; i++)
					{
						drawText(g, menuLines2[i], canvasWidth / 2 - measureText(menuLines2[i], 1, true) / 2, ypos, 1, secondStyle, 1, 0);
						ypos += lineHeight;
					}
					// Screens under 100 pixels tall also show a divider line and two status lines
					// under the choices.
					if (canvasHeight < 100)
					{
						g.setClip(0, 0, canvasWidth, canvasHeight);
						g.setColor(dividerColor);
						g.drawLine(canvasWidth / 5, ypos, canvasWidth * 4 / 5, ypos);
						ypos += 3;
						// The first status line shows tableSum * bet / 5 with string 57 and the
						// next prize index. The second shows tableSum over the level's size.
						drawText(g, (solitaire.tableSum * solitaire.levelBets[solitaire.levelIndex] / 5) + " $ " + getString(57) + " " + solitaire.nextPrizeIndex(), canvasWidth / 2 - (measureText((solitaire.tableSum * solitaire.levelBets[solitaire.levelIndex] / 5) + " $ " + getString(57) + " " + solitaire.nextPrizeIndex(), 1, true) >> 1), ypos, 1, 0, 0, 0);
						int nextY = ypos + lineHeight;
						String textCant = Integer.toString(solitaire.levelSizes[solitaire.levelIndex]);
						drawText(g, solitaire.tableSum + "/" + textCant + " " + getString(56), canvasWidth / 2 - (measureText(solitaire.tableSum + "/" + textCant + " " + getString(56), 1, true) >> 1), nextY, 1, 0, 0, 0);
					}
				}
				else
				{
					for (int i = 0; i < menuLines2.length; i++)
					{
						drawText(g, menuLines2[i], canvasWidth / 2 - measureText(menuLines2[i], 1, true) / 2, ypos, 1, 0, 1, 0);
						ypos += lineHeight;
					}
					if (canvasHeight < 100)
					{
						g.setClip(0, 0, canvasWidth, canvasHeight);
						g.setColor(dividerColor);
						g.drawLine(canvasWidth / 5, ypos, canvasWidth * 4 / 5, ypos);
						ypos += 3;
						drawText(g, solitaire.score + " " + getString(58), canvasWidth / 2 - (measureText(solitaire.score + " " + getString(58), 1, true) >> 1), ypos, 1, 0, 0, 0);
						int nextY = ypos + lineHeight;
						drawText(g, getString(59) + " " + solitaire.elapsedTicks / 20, canvasWidth / 2 - (measureText(getString(59) + " " + solitaire.elapsedTicks / 20, 1, true) >> 1), nextY, 1, 0, 0, 0);
					}
				}
			}
			else
			{
				solitaire.hintEnabled = true;
			}
		}
		else if (screen == 19 || screen == 20)
		{
		}
		else if (screen == 1)
		{
			// A white background lies behind the centred logo animation.
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			logoScreen.draw(g, canvasWidth - logoScreen.width >> 1, canvasHeight - logoScreen.height >> 1);
		}
		else if (screen == 2)
		{
			// seleccion de idioma
			int ofs = language << 2;
			g.setColor(textColor);
			// The pattern tiles the whole screen from the top-left, and the last row and column
			// may be clipped. Without it the screen is filled with textColor.
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			String texto = labels[ofs + 1];

			// reducir el espaciado o cambiar de fuente si el titulo no cabe
			int letterSpacing = 1;
			// Tries the big font with spacing 1, then spacing 0, then the small font with spacing
			// 2, then spacing 1, until the title fits within the canvas width minus 4.
			boolean bigFontUsed = true;
			// After all fallbacks, a title still too wide in the small font with spacing 2 uses
			// spacing 1 without another check.
			if (measureText(texto, 1, true) > canvasWidth - 4)
			{
				letterSpacing = 0;
				if (measureText(texto, 0, true) > canvasWidth - 4)
				{
					letterSpacing = 2;
					bigFontUsed = false;
					if (measureText(texto, 2, false) > canvasWidth - 4)
					{
						letterSpacing = 1;
					}
				}
			}
			if (bigFontUsed)
				drawText(g, texto, 0, 2, letterSpacing, 0, 1, canvasWidth - measureText(texto, letterSpacing, bigFontUsed));
			else
				drawText(g, texto, 0, 2, letterSpacing, 16, 1, canvasWidth - measureText(texto, letterSpacing, bigFontUsed));
			// The bracketed language name sits at 100/208 of the height.
			int bottomFirst = canvasHeight * 100 / 208;
			String bottomText = "[ " + labels[ofs] + " ]";
			drawText(g, bottomText, canvasWidth - measureText(bottomText, 1, true) >> 1, bottomFirst - 1, 1, 0, 0, 0);
		}
		else if (screen == 6)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			int step = charHeight + 4;
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(lineColor);
			for (int i = 0; i < bodyLines.length; i++)
			{
				String texto = bodyLines[i];
				// Each line is centred, and the block is centred vertically at a pitch of
				// charHeight + 4. Labels 1 and 2 are drawn directly because this screen hides the
				// soft-key labels.
				drawText(g, texto, 0, canvasHeight / 2 - bodyLines.length * step / 2 + i * step, 1, 0, 1, canvasWidth - measureText(texto, 1, true));
			}
			drawText(g, getString(1), 2, canvasHeight - lineHeight - 3, 1, 0, 0, 0);
			drawText(g, getString(2), canvasWidth - 2 - measureText(getString(2), 1, true), canvasHeight - lineHeight - 3, 1, 0, 0, 0);
		}
		else if (screen == 5)
		{
			g.setColor(dividerColor);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawImage(logoImage, canvasWidth - logoImage.getWidth() >> 1, canvasHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		}
		else if (screen == 8)
		{
			// menu principal
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// Draw order, back to front: sky, stars, city, moon, clouds, panels with their
			// animations, building, then the menu.
			g.setColor(bgColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			for (int i = 0; i < 30; i++)
			{
				// The grey level goes into all three colour bytes, so 200 gives 0xC8C8C8.
				g.setColor((starBright[i] << 16) + (starBright[i] << 8) + starBright[i]);
				g.fillRect(starX[i], starY[i], 1, 1);
			}

			if (logoImage != null)
			{
				g.drawImage(logoImage, 0, canvasHeight - logoImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				// The city strip is drawn a second time beside the first when the canvas is wider
				// than the image.
				if (canvasWidth > logoImage.getWidth())
				{
					g.drawImage(logoImage, logoImage.getWidth(), canvasHeight - logoImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}

			if (moonImage != null)
			{
				g.drawImage(moonImage, canvasWidth - moonImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			}

			if (cloudsImage != null)
			{
				// Each cloud is clipped to half the image height. Cloud 1 shows the top half;
				// cloud 2 is drawn half an image higher, so its clip shows the bottom half.
				g.setClip(cloudX1 >> 4, cloudY1, cloudsImage.getWidth(), cloudsImage.getHeight() / 2);
				g.drawImage(cloudsImage, cloudX1 >> 4, cloudY1, Graphics.TOP | Graphics.LEFT);
				g.setClip(cloudX2 >> 4, cloudY2, cloudsImage.getWidth(), cloudsImage.getHeight() / 2);
				g.drawImage(cloudsImage, cloudX2 >> 4, cloudY2 - cloudsImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, canvasWidth, canvasHeight);
			}

			if (patternImage != null)
			{
				// Panel 1 uses highlightColor during the flash, then alertColor on flashAlt ticks,
				// and normalColor otherwise.
				if (flashOn)
				{
					g.setColor(highlightColor);
				}
				else if (flashAlt)
				{
					g.setColor(alertColor);
				}
				else
				{
					g.setColor(normalColor);
				}
				g.fillRect(0, panelY1, panelW, panelH);
				if (neonOnA)
				{
					g.setColor(highlightColor);
				}
				else
				{
					g.setColor(normalColor);
				}
				g.fillRect(0, panelY2, panelW, panelH);
				if (signOn)
				{
					g.setColor(highlightColor);
				}
				else
				{
					g.setColor(normalColor);
				}
				g.fillRect(0, panelY3, panelW, panelH);
				if (shadowsImage != null)
				{
					drawFlash(g);
					drawNeon(g);
				}
				// neonOnB repaints panel 2 in alertColor over its shadow on the alternate ticks
				// set in updateNeon.
				if (neonOnB)
				{
					g.setClip(0, 0, canvasWidth, canvasHeight);
					g.setColor(alertColor);
					g.fillRect(0, panelY2, panelW, panelH);
				}
				if (shadowsImage != null)
					drawSign(g);
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (patternImage != null)
			{
				// The building image is anchored to the bottom-left corner and drawn over the
				// panels.
				g.drawImage(patternImage, 0, canvasHeight - patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			drawMenu(g);
		}
		else if (screen == 9)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			int step = charHeight + 4;
			int yBase = bodyLines.length * step;
			int topMargin;
			// The text starts near the vertical centre but not above y 5, then moves up by any
			// overflow into the label area. Screens under 100 pixels tall move it down one pitch.
			if ((topMargin = (canvasHeight - step >> 1) - charHeight) < 5)
				topMargin = 5;
			int overflow;
			if ((overflow = topMargin + yBase + 5 - (canvasHeight - charHeight - 6)) > 0)
				topMargin -= overflow;
			if (canvasHeight < 100)
				topMargin += step + 1;

			g.setClip(0, 0, canvasWidth, canvasHeight);
			for (int i = 0; i < bodyLines.length; i++)
			{
				String texto = bodyLines[i];
				drawText(g, texto, 0, topMargin, 1, 0, 1, canvasWidth - measureText(texto, 1, true));
				topMargin += step;
			}
		}
		else if (screen == 14 || screen == 15)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			int viewPivot = 0;
			// The list is centred vertically when it fits; otherwise it starts at the top and
			// drawList scrolls it.
			if ((canvasHeight - lineHeight - bodyLines.length * lineHeight) / 2 > 0)
			{
				viewPivot = (canvasHeight - lineHeight - bodyLines.length * lineHeight) / 2;
			}
			if (screen == 14)
			{
				// Screen 14 centres each line on the canvas middle, and screen 15 left-aligns
				// them. Canvases up to 120 pixels wide use letter spacing -1 and a 6-pixel margin,
				// matching the wrap in setScreen.
				if (canvasWidth <= 120)
					drawList(g, bodyLines, canvasWidth - 6, canvasHeight - footerHeight - 10, canvasWidth / 2, viewPivot, -1, 16, 1);
				else if (canvasWidth > 130)
					drawList(g, bodyLines, canvasWidth - 10, canvasHeight - footerHeight - 10, canvasWidth / 2, viewPivot, 0, 16, 1);
				else
					drawList(g, bodyLines, canvasWidth - 6, canvasHeight - footerHeight - 10, canvasWidth / 2, viewPivot, 0, 16, 1);
			}
			else
			{
				if (canvasWidth <= 120)
					drawList(g, bodyLines, canvasWidth - 6, canvasHeight - footerHeight - 10, 6, viewPivot, -1, 16, 0);
				else if (canvasWidth > 130)
					drawList(g, bodyLines, canvasWidth - 10, canvasHeight - footerHeight - 10, 5, viewPivot, 0, 16, 0);
				else
					drawList(g, bodyLines, canvasWidth - 6, canvasHeight - footerHeight - 10, 3, viewPivot, 0, 16, 0);
			}
		}
		else if (screen == 12)
		{
			// introducir el nombre
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			String texto = getString(20);
			int letterSpacing = 1;
			boolean bigFontUsed = true;
			// Same fallback as the language title: big font with spacing 1, then 0, then small
			// font with spacing 2, then 1.
			if (measureText(texto, 1, true) > canvasWidth - 4)
			{
				letterSpacing = 0;
				if (measureText(texto, 0, true) > canvasWidth - 4)
				{
					letterSpacing = 2;
					bigFontUsed = false;
					if (measureText(texto, 2, false) > canvasWidth - 4)
					{
						letterSpacing = 1;
					}
				}
			}
			if (bigFontUsed)
				drawText(g, texto, 0, 16, letterSpacing, 0, 1, canvasWidth - measureText(texto, letterSpacing, bigFontUsed));
			else
				drawText(g, texto, 0, 17, letterSpacing, 16, 1, canvasWidth - measureText(texto, letterSpacing, bigFontUsed));

			int limY;
			// Letters sit at 120/320 of the height but never above y 40; a canvas 208 pixels tall
			// gives 78.
			if ((limY = 120 * canvasHeight / 320) < 40)
				limY = 40;
			// posiciones X en 24.8
			int letterX = 30 << 8;
			// Five letters spread from x 30 to 30 pixels short of the right edge in four equal
			// steps. A canvas 176 pixels wide gives steps of 29 pixels and letters at 30, 59, 88,
			// 117 and 146.
			int letterStep = ((canvasWidth - 60) << 8) / 4;
			for (int k = 0; k < 5; k++)
			{
				char letter = nameBuffer.charAt(k);
				int xEnd = letterX >> 8;
				// The current letter gets a "{" marker below it and is hidden on 3 of every 8
				// ticks, so it blinks.
				if (k == cursorIndex)
				{
					drawText(g, "{", xEnd - (measureText("}", 0, true) >> 1), limY + bigCharHeight, 0, 0, 0, 0);
					if ((tick & 7) < 3)
						xEnd = -1;
				}
				if (xEnd != -1)
				{
					// A space is drawn as a yellow bar with a black outline so that an empty
					// position stays visible.
					if (letter == ' ')
					{
						g.setClip(0, 0, canvasWidth, canvasHeight);
						g.setColor(0);
						g.fillRect(xEnd - 4, limY + charHeight - 2, 9, 3);
						g.setColor(0xFFFF00);
						g.fillRect(xEnd - 3, limY + charHeight - 1, 7, 1);
					}
					else
					{
						String texto1 = "" + letter;
						drawText(g, texto1, xEnd - (measureText(texto1, 0, true) >> 1), limY, 0, 0, 0, 0);
					}
				}
				letterX += letterStep;
			}
		}
		else if (screen == 35)
		{
			// tabla de records local
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			// The table starts at 60/320 of the height, and rows stop 50 pixels above the bottom.
			int top = 60 * canvasHeight / 320;
			int rowStep = 4 + charHeight;
			int bottom = canvasHeight - 50;
			String title = getString(71) + " " + getString(12);
			int titleWidth;
			// The title fits on one line when possible; otherwise its two strings are stacked.
			if ((titleWidth = measureText(title, 0, true)) < canvasWidth)
			{
				drawText(g, title, 0, 2, 0, 0, 1, canvasWidth - titleWidth);
			}
			else
			{
				drawText(g, getString(71), 0, 2, 0, 0, 1, canvasWidth - measureText(getString(71), 0, true));
				drawText(g, getString(12), 0, 2 + bigCharHeight, 0, 0, 1, canvasWidth - measureText(getString(12), 0, true));
			}
			int rowY = top + bigCharHeight;
			g.setClip(0, 30, canvasWidth, canvasHeight);
			g.setColor(0);
			// The rows are centred as a 132-pixel-wide table, then indented 4 more pixels; a
			// canvas 176 pixels wide gives a margin of 26.
			int margin = canvasWidth - 132 >> 1;
			// Scrolling is handled while drawing: up moves back one row once a row is hidden
			// above.
			if (cursorIndex > 0)
			{
				if (keyUp)
				{
					keyUp = false;
					cursorIndex--;
				}
				drawText(g, "{", 0, rowY, 0, 20, 1, canvasWidth - measureText("{", 0, false));
			}
			rowY += rowStep;
			margin += 4;
			// situar la ultima posicion conseguida en pantalla
			if (cursorIndex > 0 && scrollToRank)
			{
				// cursorIndex starts at lastRank. Subtracting the number of rows that fit scrolls
				// the window so the new entry is in view.
				scrollToRank = false;
				int rows = (bottom - rowY) / rowStep;
				cursorIndex -= rows;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			int index;
			for (index = cursorIndex; index < 8; index++)
			{
				String position = Integer.toString(index + 1) + ".";
				drawText(g, position, margin + 10 - measureText(position, 1, false), rowY, 1, 16, 0, 0);
				// The newest local entry blinks in font 20; every other row uses font 16.
				if (lastRank == index)
				{
					if ((tick & 7) < 3)
					{
						drawText(g, getScoreName(index, 0), margin + 12, rowY, 1, 20, 0, 0);
					}
				}
				else
				{
					drawText(g, getScoreName(index, 0), margin + 12, rowY, 1, 16, 0, 0);
				}
				String scoreText = Integer.toString(getScore(index, 0));
				drawText(g, scoreText, canvasWidth - margin - measureText(scoreText, 1, false), rowY, 1, 16, 0, 0);
				// Drawing stops at the bottom margin, leaving index at the last row drawn.
				if ((rowY += rowStep) >= bottom)
				{
					break;
				}
			}
			// The increment makes index the first hidden row, and it reaches 9 when all eight were
			// drawn. So "}" and the down key appear only when rows remain below.
			if (++index < 8)
			{
				if (keyDown)
				{
					keyDown = false;
					cursorIndex++;
				}
				drawText(g, "}", 0, rowY, 0, 20, 1, canvasWidth - measureText("}", 0, false));
			}
		}
		else if (screen == 33)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			drawMenu(g);
			drawText(g, getString(12), 0, 4, 0, 0, 1, canvasWidth - measureText(getString(12), 0, true));
		}
		else if (screen == 34)
		{
			// tabla de records descargada
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			int top = 60 * canvasHeight / 320;
			int rowStep = 4 + charHeight;
			int bottom = canvasHeight - 50;
			String title = getString(70) + " " + getString(12);
			int titleWidth;
			if ((titleWidth = measureText(title, 0, true)) < canvasWidth)
			{
				drawText(g, title, 0, 2, 0, 0, 1, canvasWidth - titleWidth);
			}
			else
			{
				drawText(g, getString(70), 0, 2, 0, 0, 1, canvasWidth - measureText(getString(70), 0, true));
				drawText(g, getString(12), 0, 2 + bigCharHeight, 0, 0, 1, canvasWidth - measureText(getString(12), 0, true));
			}
			int rowY = top + bigCharHeight;
			g.setClip(0, 30, canvasWidth, canvasHeight);
			g.setColor(0);
			int margin = canvasWidth - 132 >> 1;
			if (cursorIndex > 0)
			{
				if (keyUp)
				{
					keyUp = false;
					cursorIndex--;
				}
				drawText(g, "{", 0, rowY, 0, 20, 1, canvasWidth - measureText("{", 0, false));
			}
			rowY += rowStep;
			margin += 4;
			if (cursorIndex > 0 && scrollToRank)
			{
				scrollToRank = false;
				int rows = (bottom - rowY) / rowStep;
				cursorIndex -= rows;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			int index;
			for (index = cursorIndex; index < 8; index++)
			{
				// The downloaded table ends at the first entry with a zero score.
				if (getScore(index, 1) == 0)
				{
					index = 8;
					break;
				}
				String position = Integer.toString(index + 1) + ".";
				drawText(g, position, margin + 10 - measureText(position, 1, false), rowY, 1, 16, 0, 0);
				// The row matching the position returned by the server blinks.
				if (rank == index)
				{
					if ((tick & 7) < 3)
					{
						drawText(g, getScoreName(index, 1), margin + 12, rowY, 1, 20, 0, 0);
					}
				}
				else
				{
					drawText(g, getScoreName(index, 1), margin + 12, rowY, 1, 16, 0, 0);
				}
				String scoreText = Integer.toString(getScore(index, 1));
				drawText(g, scoreText, canvasWidth - margin - measureText(scoreText, 1, false), rowY, 1, 16, 0, 0);
				if ((rowY += rowStep) >= bottom)
				{
					break;
				}
			}
			if (++index < 8)
			{
				if (keyDown)
				{
					keyDown = false;
					cursorIndex++;
				}
				drawText(g, "}", 0, rowY, 0, 20, 1, canvasWidth - measureText("}", 0, false));
			}
		}
		else if (screen == 37 || screen == 36 || screen == 39 || screen == 40 || screen == 38)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			// The connecting, failure, ask and result screens all draw bodyLines centred through
			// drawCredits.
			drawCredits(g, 1);
		}
		else if (screen == 10)
		{
			g.setColor(textColor);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			drawMenu(g);
		}
		else if (screen == 7)
		{
			// barra inferior de carga
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// Screen 7 draws only the footer bar with a 1-pixel line above it, over whatever the
			// previous frame left.
			g.setColor(panelColor);
			g.fillRect(0, canvasHeight - footerHeight, canvasWidth, footerHeight);
			g.setColor(lineColor);
			g.fillRect(0, canvasHeight - footerHeight - 1, canvasWidth, 1);
		}
		else if (screen == 21)
		{
			g.setColor(bgColor);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (patternImage != null)
			{
				for (int row = 0; row * patternImage.getHeight() < canvasHeight; row++)
				{
					for (int col = 0; col * patternImage.getWidth() < canvasWidth; col++)
					{
						g.drawImage(patternImage, col * patternImage.getWidth(), row * patternImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			// The report panel is painted by the card table, the result image is drawn at textTop,
			// and the lines are centred on the panel's middle.
			solitaire.paintMenu(g);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (logoImage != null)
			{
				g.drawImage(logoImage, canvasWidth / 2 - logoImage.getWidth() / 2, textTop, Graphics.TOP | Graphics.LEFT);
			}
			int listWidth = solitaire.panelWidth - 2 * solitaire.padBase;
			solitaire.menuItems = null;
			drawList(g, bodyLines, listWidth, solitaire.panelHeight - 2 * solitaire.padBase, solitaire.panelX + solitaire.panelWidth / 2, solitaire.textStartY, 1, 0, 1);
		}
		else if (screen == 22)
		{
			// Screen 22 draws a frame that tick moves around, with text scrolled in the same way
			// as drawCredits but with charHeight + 2 margins at top and bottom.
			g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(textColor);
			g.fillRect(logoX, logoY, patternImage.getWidth(), patternImage.getHeight());
			g.drawImage(patternImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawRect(logoX, logoY, patternImage.getWidth(), patternImage.getHeight());

			int textY = charHeight + 2;
			int lineStep = charHeight + 3;
			int endLine = bodyLines.length;
			int qNumLineas = endLine * lineStep - 3;
			int available = canvasHeight - (textY << 1);
			int line;
			if (qNumLineas > available)
			{
				if (keyUp)
				{
					cursorIndex--;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
				int maximo = available / lineStep;
				if (keyDown)
				{
					cursorIndex++;
					if (cursorIndex >= bodyLines.length - maximo)
						cursorIndex = bodyLines.length - maximo;
				}
				endLine = maximo + cursorIndex;
				line = cursorIndex;
			}
			else
			{
				line = 0;
				textY = canvasHeight - qNumLineas >> 1;
			}
			if (cursorIndex > 0)
			{
				drawText(g, "{", 0, textY - charHeight - 1, 0, 16, 1, canvasWidth - measureText("{", 0, false));
			}
			for (; line < endLine; line++)
			{
				drawText(g, bodyLines[line], 0, textY, 1, 16, 1, canvasWidth - measureText(bodyLines[line], 1, false));
				textY += lineStep;
			}
			if (line != bodyLines.length)
			{
				drawText(g, "}", 0, textY, 0, 16, 1, canvasWidth - measureText("}", 0, false));
			}
		}

		// etiquetas de las teclas de funcion
		if (showLabels)
		{
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// Without a centre label, the left label starts 3 pixels in and the right label ends 3
			// pixels from the right edge. Both sit charHeight + 8 above the bottom.
			if (centerLabel == "")
			{
				int labelY = canvasHeight - charHeight - 5;
				labelY += 3;
				int spacing = 1;
				labelY -= 6;
				// When both labels with a space between them need more than the canvas width minus
				// 6, spacing drops from 1 to 0.
				if (measureText(leftLabel + " " + rightLabel, 1, true) + 6 > canvasWidth)
				{
					spacing--;
				}
				if (leftLabel != "")
				{
					drawText(g, leftLabel, 3, labelY, spacing, 0, 0, 0);
				}
				if (rightLabel != "")
				{
					// Alignment 2 with maxWidth equal to the free width places the label's right
					// end 3 pixels from the edge.
					drawText(g, rightLabel, -3, labelY, spacing, 0, 2, canvasWidth - measureText(rightLabel, spacing, true));
				}
			}
			else
			{
				int labelY = canvasHeight - charHeight - 5;
				int labelWidth = measureText(centerLabel, 1, true);
				// The centre label is centred at the same height as the side labels, charHeight +
				// 8 above the bottom.
				drawText(g, centerLabel, canvasWidth - labelWidth >> 1, labelY - 3, 1, 0, 0, 0);
			}
		}
	}
}
