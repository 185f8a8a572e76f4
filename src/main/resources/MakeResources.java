import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource of the game into one directory (desktop JVM only, never shipped code).
 * Run from /work/main:  java src/main/resources/MakeResources.java src/main/resources
 *
 * Data files follow DataReader (spec.md): big-endian; byte = 1, short = 2, word = 3 unsigned,
 * int = 4, string = DataOutputStream.writeUTF, count = u16. Images are /NAME.png, data files
 * /NAME (no extension), music /NAME.mid. All images are placeholders of one flat opaque colour.
 * file:line references point into the first commit (5fbe9ec): BMS = BitmapMenuScreen.java,
 * G = GameScreen.java, G2..G8 = GameScreen.2..8.java.
 * Non-ASCII text is written as \\u escapes so the source does not depend on the platform encoding.
 */
public class MakeResources {

	static File outDir;

	public static void main(String[] args) throws IOException {
		outDir = new File(args.length > 0 ? args[0] : ".");
		outDir.mkdirs();
		writeFonts();
		writeLabels();
		defineMessages();
		definePortuguese();
		writeMessageTables();
		writeColours();
		writeUnitTable();
		writeImages();
		writeSounds();
		System.out.println("Resources written to " + outDir.getPath());
	}

	// ------------------------------------------------------------------------------------------
	// 1. Fonts FS/FB (data) and FS1/FS2/FB1/FB2 (images). Reader: BMS:244-305 (loadFonts),
	// drawn by BMS:343-391 (drawText). FS: spaceAdvance, lineHeight, then {code, advance} pairs
	// ending with code 0xFF; glyph k of the file sits in row k of the one-column sheet FS1.
	// FB: spaceAdvance, lineHeight, columnStep, then the same pairs; glyphs fill columns of
	// LARGE_GLYPHS_PER_COLUMN rows, top to bottom, then move right by columnStep (BMS:291-303).
	// Space (32) and tab (9) come from the header; codes 245..251 are icons (BMS:270-274).
	// ------------------------------------------------------------------------------------------

	/** Characters that get a glyph: printable ASCII and Latin-1 161..244 (245 and up are icons). */
	static final int[][] GLYPH_RANGES = { { 33, 126 }, { 161, 244 } };

	/** Glyph width classes (same classes in both fonts). */
	static final String NARROW_CHARS = "!'.,:;|il\u00a1\u00a6";
	static final String SEMI_CHARS = "\"()[]{}`Ijrtf1\u00ec\u00ed\u00ee\u00ef\u00cc\u00cd\u00ce\u00cf";
	static final String WIDE_CHARS = "@%&mwMW\u00c6\u00e6";

	// small font (textAlign > 4): info texts, soft keys, dialogs
	static final int SMALL_SPACE_ADVANCE = 3;
	static final int SMALL_LINE_HEIGHT = 10;
	static final int SMALL_NARROW = 2, SMALL_SEMI = 3, SMALL_NORMAL = 5, SMALL_WIDE = 7;

	// large font (textAlign <= 4): menus, titles, top bar
	static final int LARGE_SPACE_ADVANCE = 4;
	static final int LARGE_LINE_HEIGHT = 12;
	static final int LARGE_COLUMN_STEP = 10; // >= widest large advance
	static final int LARGE_GLYPHS_PER_COLUMN = 32; // FB1 height = 32 * 12 = 384
	static final int LARGE_NARROW = 3, LARGE_SEMI = 4, LARGE_NORMAL = 7, LARGE_WIDE = 9;

	// placeholder colours of the font sheets (FS2/FB2 are the second image of loadImagePair)
	static final int COLOUR_FS1 = 0xF0F0E0, COLOUR_FS2 = 0xFFD860;
	static final int COLOUR_FB1 = 0xFFFFFF, COLOUR_FB2 = 0xFFC040;

	static List<Integer> glyphCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (int[] range : GLYPH_RANGES) {
			for (int c = range[0]; c <= range[1]; c++) codes.add(c);
		}
		return codes;
	}

	static boolean hasGlyph(char c) {
		for (int[] range : GLYPH_RANGES) {
			if (c >= range[0] && c <= range[1]) return true;
		}
		return false;
	}

	static int advance(int code, int narrow, int semi, int normal, int wide) {
		char c = (char) code;
		if (NARROW_CHARS.indexOf(c) >= 0) return narrow;
		if (SEMI_CHARS.indexOf(c) >= 0) return semi;
		if (WIDE_CHARS.indexOf(c) >= 0) return wide;
		return normal;
	}

	static void writeFonts() throws IOException {
		List<Integer> codes = glyphCodes();
		// FS: BMS:247-268
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(SMALL_SPACE_ADVANCE);
		out.writeByte(SMALL_LINE_HEIGHT);
		for (int code : codes) {
			out.writeByte(code);
			out.writeByte(advance(code, SMALL_NARROW, SMALL_SEMI, SMALL_NORMAL, SMALL_WIDE));
		}
		out.writeByte(0xFF);
		save("FS", bytes);
		// FS1/FS2: one column, one row of SMALL_LINE_HEIGHT per glyph (must stay under 8000 px)
		int smallHeight = codes.size() * SMALL_LINE_HEIGHT;
		image("FS1", SMALL_WIDE, smallHeight, COLOUR_FS1);
		image("FS2", SMALL_WIDE, smallHeight, COLOUR_FS2);

		// FB: BMS:277-304
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeByte(LARGE_SPACE_ADVANCE);
		out.writeByte(LARGE_LINE_HEIGHT);
		out.writeByte(LARGE_COLUMN_STEP);
		for (int code : codes) {
			out.writeByte(code);
			out.writeByte(advance(code, LARGE_NARROW, LARGE_SEMI, LARGE_NORMAL, LARGE_WIDE));
		}
		out.writeByte(0xFF);
		save("FB", bytes);
		// FB1/FB2: columns of LARGE_GLYPHS_PER_COLUMN glyphs, height a multiple of the line height
		int columns = (codes.size() + LARGE_GLYPHS_PER_COLUMN - 1) / LARGE_GLYPHS_PER_COLUMN;
		image("FB1", columns * LARGE_COLUMN_STEP, LARGE_GLYPHS_PER_COLUMN * LARGE_LINE_HEIGHT, COLOUR_FB1);
		image("FB2", columns * LARGE_COLUMN_STEP, LARGE_GLYPHS_PER_COLUMN * LARGE_LINE_HEIGHT, COLOUR_FB2);
	}

	// ------------------------------------------------------------------------------------------
	// 2. L: 24 strings, 4 per locale in the order of localeCodes (BMS:60-62). Read BMS:313-316.
	// [4L+0] language name (item of the screen-2 list), [4L+1] screen-2 title (G8:458),
	// [4L+2]/[4L+3] bottom-left/right soft keys on screen 2 (G5:556-560).
	// ------------------------------------------------------------------------------------------

	static final String[][] LANGUAGE_LABELS = {
		// name, title, left key, right key
		{ "English", "Language", "OK", "Back" }, // en-GB
		{ "Fran\u00e7ais", "Langue", "OK", "Retour" }, // fr-FR
		{ "Deutsch", "Sprache", "OK", "Zurueck" }, // de-DE (lower-case u-umlaut is an icon code)
		{ "Espa\u00f1ol", "Idioma", "OK", "Atr\u00e1s" }, // es-ES
		{ "Portugu\u00eas", "Idioma", "OK", "Voltar" }, // pt-PT
		{ "Italiano", "Lingua", "OK", "Indietro" }, // it-IT
	};

	static void writeLabels() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String[] locale : LANGUAGE_LABELS) {
			for (String label : locale) {
				checkText("L", label, false);
				out.writeUTF(label);
			}
		}
		save("L", bytes);
	}

	// ------------------------------------------------------------------------------------------
	// 3. T_EN, T_FR, T_DE, T_ES, T_IT, T_PT (languageIndex 0, 1, 2, 3, 5, 4; BMS:320-324). Read BMS:325-331:
	// count byte (<= 255 entries), then per entry: byte (ignored), byte id, byte (ignored), UTF.
	// "\\N" in a text is the two characters backslash and N, the line break of wrapText (BMS:397).
	// Characters 245..255 must not appear: drawText draws any code >= 245 from the icon strip once
	// one is loaded (BMS:375-379), so the German/Spanish/French/Italian/Portuguese letters o-tilde,
	// o-umlaut, u-umlaut, u-acute, u-grave and u-circumflex are avoided ("ue" is used where German
	// needs it; the Portuguese texts use words without them).
	// ------------------------------------------------------------------------------------------

	static final String[] TABLE_NAMES = { "T_EN", "T_FR", "T_DE", "T_ES", "T_IT", "T_PT" };
	static final List<Integer> messageIds = new ArrayList<Integer>();
	static final List<String[]> messageTexts = new ArrayList<String[]>();

	/** Message ids whose text may contain icon characters 245..251 (screen 71 loads BSSM, G:584). */
	static final int[] ICON_TEXT_IDS = { 230 };

	/** Entry values for the two ignored bytes around each id. */
	static final int IGNORED_BYTE = 0;

	static void m(int id, String en, String fr, String de, String es, String it) {
		if (messageIds.contains(id)) throw new IllegalStateException("duplicate message " + id);
		messageIds.add(id);
		messageTexts.add(new String[] { en, fr, de, es, it });
	}

	/** Adds the pt-PT text of a message that m defined. */
	static void pt(int id, String text) {
		int index = messageIds.indexOf(id);
		String[] texts = messageTexts.get(index);
		messageTexts.set(index, new String[] { texts[0], texts[1], texts[2], texts[3], texts[4], text });
	}

	static void defineMessages() {
		// --- Soft keys and dialog buttons: setMessageCodes G:448-470 (ids from G:516, G:600,
		// G5:230, 249, 405, 413, 871, 1355, 1569, 1789, 1809, 1889, 2157, 2228, 2311, 2334,
		// G3:409, G3:623, G6:589), showDialog yes/no G5:336, 397, 417, 2374, 2390, 2412
		m(1, "Yes", "Oui", "Ja", "S\u00ed", "S\u00ec");
		m(2, "No", "Non", "Nein", "No", "No");
		m(3, "OK", "OK", "OK", "OK", "OK");
		m(8, "Please wait", "Patientez", "Bitte warten", "Espera", "Attendere"); // centre text
		m(22, "Disband", "Renvoyer", "Entlassen", "Licenciar", "Congeda"); // info panel, G5:1889
		m(30, "Back", "Retour", "Zurueck", "Atr\u00e1s", "Indietro");
		m(47, "Menu", "Menu", "Pause", "Pausa", "Menu"); // opens the pause menu
		m(112, "Press any key", "Appuyez sur une touche", "Beliebige Taste", "Pulsa una tecla", "Premi un tasto"); // G8:216, G5:230
		m(129, "Skip", "Passer", "Weiter", "Saltar", "Salta"); // tutorial soft-left: ends the lesson (G5:912-916)
		m(154, "End turn", "Fin du tour", "Zugende", "Fin turno", "Fine turno"); // compared by identity G8:675

		// --- Screen titles: G8:440-457 (9, 13, 14, 35, 49, 8), G8:649 (19)
		m(6, "Pause", "Pause", "Pause", "Pausa", "Pausa");
		m(10, "Options", "Options", "Optionen", "Opciones", "Opzioni");
		m(15, "Help", "Aide", "Hilfe", "Ayuda", "Aiuto");
		m(16, "About", "\u00c0 propos", "Info", "Acerca de", "Info");
		m(31, "Quick battle", "Combat rapide", "Schnellkampf", "Batalla r\u00e1pida", "Battaglia rapida");
		m(171, "Tutorial", "Tutoriel", "Tutorial", "Tutorial", "Tutorial"); // also "171 N." G7:90, G8:156, G5:1648
		m(204, "Main menu", "Menu principal", "Auswahl", "Inicio", "Menu principale"); // full version
		m(211, "Demo", "D\u00e9mo", "Demo", "Demo", "Demo"); // demo (altLabelEnabled)

		// --- Menu item labels that only the (missing) enterScreen uses; ids chosen here
		m(17, "Play", "Jouer", "Spielen", "Jugar", "Gioca"); // main menu id 33
		m(18, "Continue", "Continuer", "Weiter", "Continuar", "Continua"); // main menu id 12
		m(19, "Exit", "Quitter", "Beenden", "Salir", "Esci"); // main menu id 22
		m(20, "Language", "Langue", "Sprache", "Idioma", "Lingua"); // options id 2
		// quick battle list (screen 35), item index = fightKind 0..7 (G5:131)
		m(240, "Classic", "Classique", "Klassisch", "Cl\u00e1sico", "Classica");
		m(241, "Treasure hunt", "Chasse au tr\u00e9sor", "Schatzsuche", "Caza del tesoro", "Caccia al tesoro");
		m(242, "Puzzle", "Casse-t\u00eate", "R\u00e4tsel", "Rompecabezas", "Rompicapo");
		m(243, "Defence", "D\u00e9fense", "Verteidigung", "Defensa", "Difesa");
		m(244, "Lords duel", "Duel de seigneurs", "Herrscherduell", "Duelo de se\u00f1ores", "Duello di signori");
		m(245, "Tax run", "Collecte", "Steuerjagd", "Recaudaci\u00f3n", "Riscossione");
		m(246, "Gold rush", "Ru\u00e9e vers l'or", "Goldrausch", "Fiebre del oro", "Febbre dell'oro");
		m(247, "Army battle", "Bataille d'arm\u00e9es", "Armeeschlacht", "Batalla de ej\u00e9rcitos", "Battaglia di eserciti");
		// tutorial list (screen 49): item 0 map lessons, items 1..3 battle lessons (G5:2470-2492)
		m(248, "The map", "La carte", "Die Karte", "El mapa", "La mappa");
		m(249, "Battle 1", "Combat 1", "Kampf 1", "Batalla 1", "Battaglia 1");
		m(250, "Battle 2", "Combat 2", "Kampf 2", "Batalla 2", "Battaglia 2");
		m(251, "Battle 3", "Combat 3", "Kampf 3", "Batalla 3", "Battaglia 3");

		// --- Texts of screens built by the (missing) enterScreen; ids chosen here
		m(4, "Turn on the sound?", "Activer le son?", "Ton einschalten?", "\u00bfActivar el sonido?", "Attivare l'audio?"); // screen 6
		m(5, "A game of kingdoms and gem battles.\\NConquer the land castle by castle.\\N\\NVersion 1.0",
				"Un jeu de royaumes et de combats de gemmes.\\NConqu\u00e9rez le pays ch\u00e2teau par ch\u00e2teau.\\N\\NVersion 1.0",
				"Ein Spiel um Reiche und Edelsteink\u00e4mpfe.\\NErobere das Land Burg um Burg.\\N\\NVersion 1.0",
				"Un juego de reinos y batallas de gemas.\\NConquista la tierra castillo a castillo.\\N\\NVersi\u00f3n 1.0",
				"Un gioco di regni e battaglie di gemme.\\NConquista la terra castello dopo castello.\\N\\NVersione 1.0"); // screen 13
		m(7, "Thanks for playing!", "Merci d'avoir jou\u00e9!", "Vielen Dank!", "\u00a1Gracias por jugar!", "Grazie per aver giocato!"); // screen 66
		m(9, "Enjoyed the demo?\\NThe full game has the whole campaign.",
				"La d\u00e9mo vous pla\u00eet?\\NLe jeu complet offre toute la campagne.",
				"Gef\u00e4llt dir die Demo?\\NDas volle Spiel bietet die ganze Kampagne.",
				"\u00bfTe gusta la demo?\\NEl juego completo tiene toda la campa\u00f1a.",
				"Ti piace la demo?\\NIl gioco completo ha tutta la campagna."); // screen 67
		m(252, "Victory! Four castles fly your banner. The land is yours.",
				"Victoire! Quatre ch\u00e2teaux portent votre banni\u00e8re. Le pays est \u00e0 vous.",
				"Sieg! Vier Burgen tragen dein Banner. Das Land ist dein.",
				"\u00a1Victoria! Cuatro castillos llevan tu estandarte. La tierra es tuya.",
				"Vittoria! Quattro castelli portano il tuo stendardo. La terra \u00e8 tua."); // screen 50 won
		m(253, "Defeat. Your last castle has fallen.", "D\u00e9faite. Votre dernier ch\u00e2teau est tomb\u00e9.",
				"Niederlage. Deine letzte Burg ist gefallen.", "Derrota. Tu castillo final ha ca\u00eddo.",
				"Sconfitta. Il tuo ultimo castello \u00e8 caduto."); // screen 50 lost

		// --- Options and pause menu items: "11: 12|13|14" (G:495, G5:381, G5:2450),
		// "57: 21|14" (G5:2455), pause menu G:485-499
		m(11, "Sound", "Son", "Ton", "Sonido", "Audio");
		m(12, "Music", "Musique", "Musik", "Melod\u00edas", "Musica");
		m(13, "Effects", "Effets", "Effekte", "Efectos", "Effetti");
		m(14, "Off", "Non", "Aus", "No", "No");
		m(21, "On", "Oui", "An", "S\u00ed", "S\u00ec");
		m(57, "Tips", "Astuces", "Tipps", "Consejos", "Consigli");
		m(113, "Resume", "Reprendre", "Fortsetzen", "Reanudar", "Riprendi");
		m(127, "Retreat", "Retraite", "Flucht", "Retirada", "Ritirata");
		m(128, "Quit", "Quitter", "Beenden", "Salir", "Esci");

		// --- Help menu (screen 14) items 0..6 = 224..228, 27, 28 (G:526), also titles of 70..76 (G8:440)
		m(224, "Goal", "But du jeu", "Spielziel", "Objetivo", "Scopo");
		m(225, "Battles", "Combats", "K\u00e4mpfe", "Batallas", "Battaglie");
		m(226, "The map", "La carte", "Die Karte", "El mapa", "La mappa");
		m(227, "Controls", "Commandes", "Steuerung", "Controles", "Comandi");
		m(228, "Extras", "Extras", "Extras", "Extras", "Extra");
		m(27, "Credits", "Cr\u00e9dits", "Mitwirkende", "Cr\u00e9ditos", "Riconoscimenti");
		m(28, "Tips", "Astuces", "Tipps", "Consejos", "Consigli");
		// help pages of screens 70..75 (G:567); 230 is on screen 71, which loads the icon strip
		// BSSM (G:584), so it may use icon characters: 245/246 cells 0/1, 247 life, 248 and 249
		// the two powers, 250 the special charge (same icons as the stats in BMS:1052-1055)
		m(229, "Lead your lord to glory.\\NRecruit armies, visit buildings and take castles.\\NWhoever holds four castles wins the land.",
				"Menez votre seigneur \u00e0 la gloire.\\NRecrutez des arm\u00e9es, visitez les b\u00e2timents et prenez des ch\u00e2teaux.\\NQui tient quatre ch\u00e2teaux gagne le pays.",
				"Bringe deinen Herrscher zu Ruhm.\\NWirb Armeen an, besuche Geb\u00e4ude und erobere Burgen.\\NWer vier Burgen h\u00e4lt, gewinnt das Land.",
				"Lleva a tu se\u00f1or a la gloria.\\NRecluta ej\u00e9rcitos, visita edificios y toma castillos.\\NQuien tenga cuatro castillos gana la tierra.",
				"Porta il tuo signore alla gloria.\\NRecluta eserciti, visita edifici e prendi castelli.\\NChi tiene quattro castelli vince la terra.");
		m(230, "Battles are fought on a board of gems. Swap two neighbouring gems to line up three or more.\\N\u00f7 restores life.\\N\u00f9 \u00f8 fill your powers.\\N\u00fa charges the special attack.\\N\u00f5 \u00f6 strike the foe.",
				"Les combats se jouent sur un plateau de gemmes. \u00c9changez deux gemmes voisines pour en aligner trois ou plus.\\N\u00f7 rend la vie.\\N\u00f9 \u00f8 remplissent vos pouvoirs.\\N\u00fa charge l'attaque sp\u00e9ciale.\\N\u00f5 \u00f6 frappent l'ennemi.",
				"K\u00e4mpfe finden auf einem Brett aus Edelsteinen statt. Tausche zwei benachbarte Steine, um drei oder mehr in eine Reihe zu bringen.\\N\u00f7 heilt.\\N\u00f9 \u00f8 laden deine Kr\u00e4fte.\\N\u00fa l\u00e4dt den Spezialangriff.\\N\u00f5 \u00f6 treffen den Feind.",
				"Las batallas se libran en un tablero de gemas. Cambia dos gemas vecinas para alinear tres o m\u00e1s.\\N\u00f7 cura.\\N\u00f9 \u00f8 llenan tus poderes.\\N\u00fa carga el ataque especial.\\N\u00f5 \u00f6 golpean al enemigo.",
				"Le battaglie si combattono su una griglia di gemme. Scambia due gemme vicine per allinearne almeno tre.\\N\u00f7 ridona vita.\\N\u00f9 \u00f8 caricano i poteri.\\N\u00fa carica l'attacco speciale.\\N\u00f5 \u00f6 colpiscono il nemico.");
		m(231, "Move the cursor over the map.\\NPick an army with 5, then one of the glowing cells.\\NEach army moves once per turn.\\NRecruit troops at your castles.\\NEnd your turn with the left soft key.",
				"D\u00e9placez le curseur sur la carte.\\NChoisissez une arm\u00e9e avec 5, puis une case brillante.\\NChaque arm\u00e9e bouge une fois par tour.\\NRecrutez des troupes dans vos ch\u00e2teaux.\\NFinissez le tour avec la touche gauche.",
				"Bewege den Cursor auf der Karte.\\NW\u00e4hle eine Armee mit 5, dann ein leuchtendes Feld.\\NJede Armee zieht einmal pro Runde.\\NWirb Truppen in deinen Burgen an.\\NBeende die Runde mit der linken Taste.",
				"Mueve el cursor por el mapa.\\NElige un ej\u00e9rcito con 5 y luego una casilla brillante.\\NCada ej\u00e9rcito se mueve una vez por turno.\\NRecluta tropas en tus castillos.\\NTermina el turno con la tecla izquierda.",
				"Muovi il cursore sulla mappa.\\NScegli un esercito con 5, poi una casella luminosa.\\NOgni esercito si muove una volta per turno.\\NRecluta truppe nei tuoi castelli.\\NFinisci il turno con il tasto sinistro.");
		m(232, "Arrows or 2 4 6 8: move.\\N5 or fire: select.\\NLeft soft key: action.\\NRight soft key: menu.\\NInfo key: details.\\NHold the scroll key to see the whole map.",
				"Fl\u00e8ches ou 2 4 6 8: d\u00e9placer.\\N5 ou feu: choisir.\\NTouche gauche: action.\\NTouche droite: menu.\\NTouche info: d\u00e9tails.\\NTouche de d\u00e9filement: toute la carte.",
				"Pfeile oder 2 4 6 8: bewegen.\\N5 oder Feuer: w\u00e4hlen.\\NLinke Taste: Aktion.\\NRechte Taste: Pause.\\NInfotaste: Details.\\NRolltaste halten: ganze Karte.",
				"Flechas o 2 4 6 8: mover.\\N5 o fuego: elegir.\\NTecla izquierda: acci\u00f3n.\\NTecla derecha: pausa.\\NTecla info: detalles.\\NMant\u00e9n la tecla de desplazamiento: mapa entero.",
				"Frecce o 2 4 6 8: muovere.\\N5 o fuoco: scegliere.\\NTasto sinistro: azione.\\NTasto destro: menu.\\NTasto info: dettagli.\\NTieni premuto il tasto di scorrimento: mappa intera.");
		// 233 (screen 74): the exact tail \N\N<B>\N<V>. is removed without a buy URL (G:580);
		// otherwise <B> = buy label (HO-Label-* or 237) and <V> = part of 238 (G:569-578)
		m(233, "Thanks for playing!\\NMore adventures are waiting.\\N\\N<B>\\N<V>.",
				"Merci d'avoir jou\u00e9!\\ND'autres aventures vous attendent.\\N\\N<B>\\N<V>.",
				"Vielen Dank!\\NWeitere Abenteuer warten.\\N\\N<B>\\N<V>.",
				"\u00a1Gracias por jugar!\\NTe esperan m\u00e1s aventuras.\\N\\N<B>\\N<V>.",
				"Grazie per aver giocato!\\NAltre avventure ti aspettano.\\N\\N<B>\\N<V>.");
		m(234, "Code, art and texts: the development team.\\NPlaceholder art.\\NVersion 1.0",
				"Code, dessins et textes: l'\u00e9quipe de d\u00e9veloppement.\\NDessins provisoires.\\NVersion 1.0",
				"Code, Grafik und Texte: das Entwicklerteam.\\NPlatzhaltergrafik.\\NVersion 1.0",
				"C\u00f3digo, arte y textos: el equipo de desarrollo.\\NArte provisional.\\NVersi\u00f3n 1.0",
				"Codice, grafica e testi: il team di sviluppo.\\NGrafica provvisoria.\\NVersione 1.0");
		// 237 "full*demo" buy label (G:384, also the main-menu item 65 through getLabel, G:378-431);
		// 238 "full*demo" suffix for <V> of 233 (G:573)
		m(237, "More games*Get full game", "Plus de jeux*Jeu complet", "Mehr Spiele*Vollversion",
				"M\u00e1s juegos*Juego completo", "Altri giochi*Gioco completo");
		m(238, "Find it in the main menu*Unlock every realm from the main menu",
				"Dans le menu principal*D\u00e9bloquez tout depuis le menu principal",
				"Zu finden in der Auswahl*Schalte alles in der Auswahl frei",
				"En la pantalla de inicio*Desbloqu\u00e9alo todo desde el inicio",
				"Nel menu principale*Sblocca tutto dal menu principale");

		// --- Dialog texts: G5:336 (58), G5:2390 (202), G5:2374 (203), G5:417 (205), G5:2412 (214),
		// screen 46 (G5:2156 46, G5:2163 201 = at least 4 lines)
		m(58, "Play again?", "Rejouer?", "Noch einmal?", "\u00bfJugar otra vez?", "Giocare ancora?");
		m(202, "Start a new campaign? Your saved game will be lost.",
				"Nouvelle campagne? La partie sauvegard\u00e9e sera perdue.",
				"Neue Kampagne beginnen? Der Spielstand geht verloren.",
				"\u00bfNueva campa\u00f1a? Se perder\u00e1 la partida guardada.",
				"Nuova campagna? La partita salvata andr\u00e0 persa.");
		m(203, "Exit the game?", "Quitter le jeu?", "Spiel beenden?", "\u00bfSalir del juego?", "Uscire dal gioco?");
		m(205, "Retreat? The battle counts as lost.", "Battre en retraite? Le combat sera perdu.",
				"Fliehen? Der Kampf gilt als verloren.", "\u00bfRetirarse? La batalla se da por perdida.",
				"Ritirarsi? La battaglia sar\u00e0 persa.");
		m(214, "Open the web site?", "Ouvrir le site web?", "Zur Webseite gehen?", "\u00bfAbrir la web?", "Aprire il sito web?");
		m(46, "Play the tutorial first?", "Faire d'abord le tutoriel?", "Zuerst das Tutorial spielen?",
				"\u00bfJugar antes el tutorial?", "Giocare prima il tutorial?");
		m(201, "Four lords fight for the land.\\NEach holds a single castle.\\NWhoever takes four castles rules all.\\NYour banner is waiting.",
				"Quatre seigneurs se battent pour le pays.\\NChacun tient un seul ch\u00e2teau.\\NQui prend quatre ch\u00e2teaux r\u00e8gne sur tout.\\NVotre banni\u00e8re attend.",
				"Vier Herrscher k\u00e4mpfen um das Land.\\NJeder h\u00e4lt eine einzige Burg.\\NWer vier Burgen nimmt, regiert alles.\\NDein Banner wartet.",
				"Cuatro se\u00f1ores luchan por la tierra.\\NCada uno tiene un solo castillo.\\NQuien tome cuatro castillos lo gobierna todo.\\NTu estandarte espera.",
				"Quattro signori lottano per la terra.\\NOgnuno ha un solo castello.\\NChi prende quattro castelli governa tutto.\\NIl tuo stendardo attende.");

		// --- Map prompts: G5:1898 (32), G5:2242/2302 (115, 124), G5:890 (125), G5:918-923 (114: the
		// part before the first backslash is shown when option bit 0 is clear), G5:895-900 (158 "a*b")
		m(32, "Disband how many?", "Combien renvoyer?", "Wie viele entlassen?", "\u00bfCu\u00e1ntos licenciar?", "Quanti congedare?");
		m(115, "How many?", "Combien?", "Wie viele?", "\u00bfCu\u00e1ntos?", "Quanti?");
		m(124, "Not enough gold.", "Pas assez d'or.", "Nicht genug Gold.", "No hay oro suficiente.", "Oro insufficiente.");
		m(125, "Join these armies?", "R\u00e9unir ces arm\u00e9es?", "Armeen vereinen?", "\u00bfUnir estos ej\u00e9rcitos?", "Unire questi eserciti?");
		m(114, "End your turn?\\NSome armies can still move.", "Finir votre tour?\\NDes arm\u00e9es peuvent encore bouger.",
				"Runde beenden?\\NEinige Armeen sind noch bereit.", "\u00bfTerminar el turno?\\NHay ej\u00e9rcitos que pueden mover.",
				"Finire il turno?\\NAlcuni eserciti possono ancora muovere.");
		m(158, "This army is full.*These troops cannot march together.",
				"Cette arm\u00e9e est compl\u00e8te.*Ces troupes ne peuvent pas marcher ensemble.",
				"Diese Armee ist voll.*Diese Truppen passen nicht zusammen.",
				"Este ej\u00e9rcito est\u00e1 completo.*Estas tropas no pueden ir juntas.",
				"Questo esercito \u00e8 al completo.*Queste truppe non possono marciare insieme.");
		m(159, "Choose your fighter*Choose the enemy", "Choisissez votre combattant*Choisissez l'ennemi",
				"W\u00e4hle deinen K\u00e4mpfer*W\u00e4hle den Gegner", "Elige tu luchador*Elige al enemigo",
				"Scegli il tuo campione*Scegli il nemico"); // G8:518, mode 35
		m(118, "Your army has fallen.", "Votre arm\u00e9e est tomb\u00e9e.", "Deine Armee ist gefallen.",
				"Tu ej\u00e9rcito ha ca\u00eddo.", "Il tuo esercito \u00e8 caduto."); // screen 47, G8:413

		// --- Info texts (buildInfoText BMS:1007-1085, G8:162, G8:559, G6:430)
		m(23, "Homeland", "Terre natale", "Heimat", "Tierra natal", "Patria"); // screen-32 header, BMS:1016
		m(24, "Forest", "For\u00eat", "Wald", "Bosque", "Foresta"); // 23 + itemSubtypes[id] (values 1..3)
		m(25, "Mountains", "Montagnes", "Berge", "Monta\u00f1as", "Montagne");
		m(26, "Plains", "Plaines", "Ebenen", "Llanuras", "Pianure");
		m(34, "Alignment", "Camp", "Gesinnung", "Bando", "Schieramento");
		m(39, "Class", "Classe", "Klasse", "Clase", "Classe");
		// 40 "a*b#c": class of ids 0..5, 6..13, 14..24 (BMS:1021-1035)
		m(40, "Lord*Beast#Soldier", "Seigneur*B\u00eate#Soldat", "Herrscher*Bestie#Soldat", "Se\u00f1or*Bestia#Soldado", "Signore*Bestia#Soldato");
		m(41, "Abilities", "Aptitudes", "F\u00e4higkeiten", "Habilidades", "Abilit\u00e0");
		// 65 + tierCode (1 good, 2 neutral, 3 evil), BMS:1044
		m(65, "None", "Aucun", "Keine", "Ninguno", "Nessuno");
		m(66, "Good", "Bien", "Gut", "Bien", "Bene");
		m(67, "Neutral", "Neutre", "Neutral", "Neutral", "Neutrale");
		m(68, "Evil", "Mal", "Finster", "Mal", "Male");
		m(69, "Gold", "Or", "Gold", "Oro", "Oro");
		m(116, "Round", "Tour", "Runde", "Ronda", "Turno");
		m(117, "Price", "Prix", "Preis", "Precio", "Prezzo");
		m(157, "Experience", "Exp\u00e9rience", "Erfahrung", "Experiencia", "Esperienza");
		// 107/108 "below*above#suffix" (BMS:1070-1074); 109/110 "label*zeroText" (BMS:1076)
		m(107, "Less*More#damage", "Moins de*Plus de#d\u00e9g\u00e2ts", "Weniger*Mehr#Schaden", "Menos*M\u00e1s#da\u00f1o", "Riduce*Aumenta#i danni");
		m(108, "Less*More#defence", "Moins de*Plus de#d\u00e9fense", "Weniger*Mehr#Abwehr", "Menos*M\u00e1s#defensa", "Riduce*Aumenta#la difesa");
		m(109, "Magic*No magic", "Magie*Pas de magie", "Magie*Keine Magie", "Magia*Sin magia", "Magia*Niente magia");
		m(110, "Healing*No healing", "Soins*Pas de soins", "Heilung*Keine Heilung", "Curaci\u00f3n*Sin curaci\u00f3n", "Cure*Niente cure");
		// 111 "prefix*tier1Text#tier3Text" (BMS:1059-1061)
		m(111, "Events*mostly good#mostly bad", "\u00c9v\u00e9nements*souvent heureux#souvent funestes",
				"Ereignisse*meist gut#meist schlecht", "Sucesos*casi siempre buenos#casi siempre malos",
				"Eventi*spesso buoni#spesso cattivi");

		// --- Units and heroes 0..24 = messages 70..94, "name*description" (BMS:1082, BMS:714,
		// G5:1450, G4:340). 0..5 lords of the factions, 6..13 beasts (special units from
		// buildings), 14..24 recruitable troops (prices in FPG).
		m(70, "Elf Queen*Leader of the forest folk.", "Reine elfe*Elle guide le peuple de la for\u00eat.",
				"Elfenherrin*Sie leitet das Waldvolk.", "Reina elfa*Gu\u00eda al pueblo del bosque.",
				"Regina elfica*Guida il popolo della foresta.");
		m(71, "High Knight*Sworn to defend the weak.", "Grand chevalier*Il a jur\u00e9 de d\u00e9fendre les faibles.",
				"Hochritter*Er schwor, die Schwachen zu verteidigen.", "Alto caballero*Jur\u00f3 defender a los d\u00e9biles.",
				"Gran cavaliere*Ha giurato di difendere i deboli.");
		m(72, "Dwarf King*Master of the deep halls.", "Roi nain*Ma\u00eetre des salles profondes.",
				"Zwergenherr*Herr der tiefen Hallen.", "Rey enano*Se\u00f1or de las salas profundas.",
				"Re dei nani*Signore delle sale profonde.");
		m(73, "Nomad Khan*Rides with the wind.", "Khan nomade*Il suit le vent des steppes.",
				"Nomadenkhan*Er reitet mit dem Wind.", "Kan n\u00f3mada*Cabalga con el viento.",
				"Khan nomade*Cavalca con il vento.");
		m(74, "Lich Lord*Commands the restless dead.", "Seigneur liche*Il commande les morts sans repos.",
				"Lichherr*Er befiehlt den ruhelosen Toten.", "Se\u00f1or liche*Manda a los muertos sin descanso.",
				"Signore lich*Comanda i morti senza pace.");
		m(75, "Orc Warlord*Rules by fear and iron.", "Chef orc*Il r\u00e8gne par la peur et le fer.",
				"Orkh\u00e4uptling*Er herrscht mit Furcht und Eisen.", "Caudillo orco*Gobierna con miedo y hierro.",
				"Signore degli orchi*Regna con paura e ferro.");
		m(76, "Wolf*Fast and hungry.", "Loup*Rapide et affam\u00e9.", "Wolf*Schnell und hungrig.",
				"Lobo*R\u00e1pido y hambriento.", "Lupo*Veloce e affamato.");
		m(77, "Giant Spider*Its bite weakens the foe.", "Araign\u00e9e g\u00e9ante*Sa morsure affaiblit l'ennemi.",
				"Riesenspinne*Ihr Biss schw\u00e4cht den Feind.", "Ara\u00f1a gigante*Su mordisco debilita al enemigo.",
				"Ragno gigante*Il suo morso indebolisce il nemico.");
		m(78, "Troll*Slow, but very strong.", "Troll*Lent, mais tr\u00e8s fort.", "Troll*Langsam, aber sehr stark.",
				"Trol*Lento, pero muy fuerte.", "Troll*Lento, ma fortissimo.");
		m(79, "Griffin*A proud beast of the sky.", "Griffon*Une fi\u00e8re b\u00eate du ciel.",
				"Greif*Ein stolzes Tier des Himmels.", "Grifo*Una orgullosa bestia del cielo.",
				"Grifone*Una fiera bestia del cielo."); // also the free ally of event 12 (BMS:714)
		m(80, "Ghost*Hard to hit.", "Fant\u00f4me*Difficile \u00e0 toucher.", "Geist*Schwer zu treffen.",
				"Fantasma*Dif\u00edcil de golpear.", "Fantasma*Difficile da colpire.");
		m(81, "Golem*A living statue of stone.", "Golem*Une statue de pierre vivante.", "Golem*Eine lebende Steinstatue.",
				"G\u00f3lem*Una estatua de piedra viva.", "Golem*Una statua di pietra vivente.");
		m(82, "Wyvern*Strikes from above.", "Vouivre*Elle frappe d'en haut.", "Lindwurm*Greift von oben an.",
				"Guiverno*Ataca desde arriba.", "Viverna*Colpisce dall'alto.");
		m(83, "Dragon*The terror of every realm.", "Dragon*La terreur de tous les royaumes.",
				"Drache*Der Schrecken aller Reiche.", "Drag\u00f3n*El terror de todos los reinos.",
				"Drago*Il terrore di ogni regno.");
		m(84, "Swordsman*A solid foot soldier.", "\u00c9p\u00e9iste*Un solide fantassin.",
				"Schwertk\u00e4mpfer*Ein solider Fu\u00dfsoldat.", "Espadach\u00edn*Un s\u00f3lido soldado de a pie.",
				"Spadaccino*Un solido fante.");
		m(85, "Archer*Strikes from afar.", "Archer*Il frappe de loin.", "J\u00e4ger*Trifft aus der Ferne.",
				"Arquero*Ataca desde lejos.", "Arciere*Colpisce da lontano.");
		m(86, "Knight*Heavy cavalry.", "Chevalier*Cavalerie lourde.", "Ritter*Schwere Reiterei.",
				"Caballero*Caballer\u00eda pesada.", "Cavaliere*Cavalleria pesante.");
		m(87, "Scout*Cheap and quick.", "\u00c9claireur*Rapide et bon march\u00e9.", "Sp\u00e4her*Billig und schnell.",
				"Explorador*Barato y veloz.", "Esploratore*Economico e veloce.");
		m(88, "Pikeman*Stops charging riders.", "Piquier*Il arr\u00eate les cavaliers.", "Pikenier*H\u00e4lt Reiter auf.",
				"Piquero*Detiene a los jinetes.", "Picchiere*Ferma i cavalieri.");
		m(89, "Crossbowman*Pierces armour.", "Arbal\u00e9trier*Il perce les armures.", "Armbruster*Durchschl\u00e4gt Panzer.",
				"Ballestero*Atraviesa armaduras.", "Balestriere*Perfora le armature.");
		m(90, "Priest*Heals and blesses.", "Pr\u00eatre*Il soigne et b\u00e9nit.", "Priester*Heilt und segnet.",
				"Sacerdote*Cura y bendice.", "Sacerdote*Cura e benedice.");
		m(91, "Mercenary*Strong, but paid every turn.", "Mercenaire*Fort, mais pay\u00e9 \u00e0 chaque tour.",
				"Landsknecht*Stark, will aber jede Runde Sold.", "Mercenario*Fuerte, pero cobra cada turno.",
				"Mercenario*Forte, ma pagato ogni turno.");
		m(92, "Mage*Master of spells.", "Mage*Ma\u00eetre des sorts.", "Magier*Meister der Zauber.",
				"Mago*Maestro de hechizos.", "Mago*Maestro di incantesimi.");
		m(93, "Catapult*Breaks walls. Needs upkeep.", "Catapulte*Elle brise les murs. Demande un entretien.",
				"Katapult*Bricht Mauern. Kostet Unterhalt.", "Catapulta*Rompe murallas. Cuesta mantenerla.",
				"Catapulta*Abbatte mura. Costa mantenerla.");
		m(94, "Skeleton*Undead. Shrines destroy it.", "Squelette*Mort-vivant. Les sanctuaires le d\u00e9truisent.",
				"Skelett*Untot. Schreine vernichten es.", "Esqueleto*No muerto. Los santuarios lo destruyen.",
				"Scheletro*Non morto. I santuari lo distruggono.");

		// --- Buildings: typeCode t = message 95 + t, "name*description" (G5:1392 title, BMS:1012
		// info ids 100..111 read message id - 5, G4:340)
		m(95, "Shrine*Holy ground. Undead perish here.", "Sanctuaire*Terre sacr\u00e9e. Les morts-vivants y p\u00e9rissent.",
				"Schrein*Heiliger Boden. Untote vergehen hier.", "Santuario*Tierra sagrada. Los no muertos mueren aqu\u00ed.",
				"Santuario*Terra sacra. I non morti qui periscono.");
		m(96, "Temple*Priests guard your realm for gold.", "Temple*Les pr\u00eatres gardent votre royaume contre de l'or.",
				"Tempel*Priester bewachen dein Reich gegen Gold.", "Templo*Los sacerdotes guardan tu reino por oro.",
				"Tempio*I sacerdoti proteggono il regno per oro.");
		m(97, "Market*Traders pay for safe roads.", "March\u00e9*Les marchands paient pour la s\u00e9curit\u00e9 des routes.",
				"Markt*H\u00e4ndler zahlen Zoll.", "Mercado*Los mercaderes pagan por caminos seguros.",
				"Mercato*I mercanti pagano per strade sicure.");
		m(98, "Tavern*Gamble for a fortune.", "Taverne*Jouez une fortune.", "Taverne*Spiele um viel Gold.",
				"Taberna*Apuesta una fortuna.", "Taverna*Scommetti una fortuna.");
		m(99, "Tower*A hero may join you.", "Tour*Un h\u00e9ros peut vous rejoindre.",
				"Turm*Ein Held kann sich dir anschlie\u00dfen.", "Torre*Un h\u00e9roe puede unirse a ti.",
				"Torre*Un eroe potrebbe unirsi a te.");
		m(100, "Bank*Your treasury may grow or shrink.", "Banque*Votre tr\u00e9sor peut grossir ou fondre.",
				"Bank*Dein Schatz kann wachsen oder schrumpfen.", "Banco*Tu tesoro puede crecer o menguar.",
				"Banca*Il tesoro pu\u00f2 crescere o calare.");
		m(101, "Den*Wild beasts live here.", "Tani\u00e8re*Des b\u00eates sauvages vivent ici.", "Bau*Hier leben wilde Tiere.",
				"Guarida*Aqu\u00ed viven bestias salvajes.", "Tana*Qui vivono bestie selvagge.");
		m(102, "Ruins*Old stones hide old powers.", "Ruines*De vieilles pierres cachent d'anciens pouvoirs.",
				"Ruinen*Alte Steine bergen alte Kr\u00e4fte.", "Ruinas*Viejas piedras ocultan viejos poderes.",
				"Rovine*Antiche pietre celano antichi poteri.");
		m(103, "Dragon cave*Gold and danger wait inside.", "Grotte du dragon*De l'or et du danger vous attendent.",
				"Drachenhort*Gold und Gefahr warten.", "Cueva del drag\u00f3n*Dentro esperan oro y peligro.",
				"Grotta del drago*Dentro attendono oro e pericolo.");
		m(104, "Crypt*The dead do not rest here.", "Crypte*Ici les morts ne reposent pas.", "Gruft*Hier ruhen die Toten nicht.",
				"Cripta*Aqu\u00ed los muertos no descansan.", "Cripta*Qui i morti non riposano.");
		m(105, "Village*Pays 100 gold when taken.", "Village*Rapporte 100 pi\u00e8ces d'or une fois pris.",
				"Dorf*Bringt 100 Gold bei Einnahme.", "Aldea*Da 100 de oro al tomarla.",
				"Villaggio*Frutta 100 ori quando conquistato.");
		m(106, "Castle*Seat of a lord. Hold four to win.", "Ch\u00e2teau*Si\u00e8ge d'un seigneur. Tenez-en quatre pour gagner.",
				"Burg*Sitz eines Herrschers. Halte vier, um zu siegen.", "Castillo*Sede de un se\u00f1or. Toma cuatro para ganar.",
				"Castello*Sede di un signore. Tienine quattro per vincere.");

		// --- Arrival at building type t = message 160 + t, "first*second" (G5:1393-1455): the part
		// after '*' is used when the building's bonus is used up (or the temple cannot be paid);
		// 168 splits that part at '/' (before: one-time gold still there, after: taken)
		m(160, "Pray here for 7 turns of peace?*The shrine is silent.", "Prier ici pour 7 tours de paix?*Le sanctuaire est silencieux.",
				"Hier beten? Es bringt 7 Runden Frieden.*Der Schrein schweigt.", "\u00bfRezar aqu\u00ed por 7 turnos de paz?*El santuario calla.",
				"Pregare qui per 7 turni di pace?*Il santuario tace.");
		m(161, "Pay 2000 gold for 7 turns of safety?*The priests want 2000 gold.",
				"Payer 2000 pi\u00e8ces d'or pour 7 tours de s\u00e9curit\u00e9?*Les pr\u00eatres veulent 2000 pi\u00e8ces d'or.",
				"2000 Gold zahlen, 7 Runden Schutz?*Die Priester wollen 2000 Gold.",
				"\u00bfPagar 2000 de oro por 7 turnos de calma?*Los sacerdotes piden 2000 de oro.",
				"Pagare 2000 ori per 7 turni di sicurezza?*I sacerdoti chiedono 2000 ori.");
		m(162, "The traders offer you 200 gold.*The market is closed.", "Les marchands vous offrent 200 pi\u00e8ces d'or.*Le march\u00e9 est ferm\u00e9.",
				"Die H\u00e4ndler bieten dir 200 Gold.*Der Markt ist geschlossen.", "Los mercaderes te ofrecen 200 de oro.*El mercado est\u00e1 cerrado.",
				"I mercanti ti offrono 200 ori.*Il mercato \u00e8 chiuso.");
		m(163, "Play dice for gold?*Nobody wants to play.", "Jouer aux d\u00e9s pour de l'or?*Personne ne veut jouer.",
				"Ein Spiel um Gold wagen?*Niemand will spielen.", "\u00bfJugar a los dados por oro?*Nadie quiere jugar.",
				"Giocare a dadi per l'oro?*Nessuno vuole giocare.");
		m(164, "A hero waits in the tower.*The tower is empty.", "Un h\u00e9ros attend dans la tour.*La tour est vide.",
				"Ein Held wartet im Turm.*Der Turm ist leer.", "Un h\u00e9roe espera en la torre.*La torre est\u00e1 vac\u00eda.",
				"Un eroe attende nella torre.*La torre \u00e8 vuota.");
		m(165, "Trust the bankers with your gold?*The bank is shut.", "Confier votre or aux banquiers?*La banque est ferm\u00e9e.",
				"Den Bankiers dein Gold anvertrauen?*Die Bank ist zu.", "\u00bfConfiar tu oro a los banqueros?*El banco est\u00e1 cerrado.",
				"Affidare l'oro ai banchieri?*La banca \u00e8 chiusa.");
		m(166, "Beasts could join your army.*The den is empty.", "Des b\u00eates pourraient rejoindre votre arm\u00e9e.*La tani\u00e8re est vide.",
				"Wilde Tiere wollen sich anschlie\u00dfen.*Der Bau ist leer.", "Unas bestias podr\u00edan unirse a tu ej\u00e9rcito.*La guarida est\u00e1 vac\u00eda.",
				"Delle bestie potrebbero unirsi a te.*La tana \u00e8 vuota.");
		m(167, "Something stirs in the ruins.*Only dust remains.", "Quelque chose bouge dans les ruines.*Il ne reste que poussi\u00e8re.",
				"In den Ruinen regt sich etwas.*Nur Staub bleibt.", "Algo se mueve en las ruinas.*Solo queda polvo.",
				"Qualcosa si muove tra le rovine.*Resta solo polvere.");
		m(168, "The dragon guards its hoard.*The dragon is gone, but its gold is here!/The cave is empty.",
				"Le dragon garde son tr\u00e9sor.*Le dragon est parti, mais son or est l\u00e0!/La grotte est vide.",
				"Der Drache bewacht seinen Hort.*Der Drache ist fort, doch sein Gold ist da!/Der Hort ist leer.",
				"El drag\u00f3n guarda su tesoro.*El drag\u00f3n se fue, \u00a1pero su oro sigue aqu\u00ed!/La cueva est\u00e1 vac\u00eda.",
				"Il drago custodisce il tesoro.*Il drago \u00e8 partito, ma l'oro \u00e8 qui!/La grotta \u00e8 vuota.");
		m(169, "The dead may serve you.*The crypt is sealed.", "Les morts pourraient vous servir.*La crypte est scell\u00e9e.",
				"Die Toten wollen dir dienen.*Die Gruft ist versiegelt.", "Los muertos podr\u00edan servirte.*La cripta est\u00e1 sellada.",
				"I morti potrebbero servirti.*La cripta \u00e8 sigillata.");
		// 170: <V> = unit name (BMS:715, G5:1452)
		m(170, "<V> joins your army!", "<V> rejoint votre arm\u00e9e!", "<V> schlie\u00dft sich dir an!",
				"\u00a1<V> se une a tu ej\u00e9rcito!", "<V> si unisce al tuo esercito!");

		// --- Turn events: bit b of pendingFlags = message 130 + b, "title*body" (BMS:709);
		// 149 body "before#after" (BMS:720-723); 150 starts with '*' and has a backslash (the
		// "\N") at index >= 1: outside mode 33 the text is cut there (BMS:725, G5:394-397)
		m(130, "New turn*Your armies await orders.", "Nouveau tour*Vos arm\u00e9es attendent vos ordres.",
				"Neue Runde*Deine Armeen warten auf Befehle.", "Nuevo turno*Tus ej\u00e9rcitos esperan \u00f3rdenes.",
				"Nuovo turno*I tuoi eserciti attendono ordini.");
		m(131, "Thieves*Thieves want a fifth of your gold.", "Voleurs*Des voleurs veulent un cinqui\u00e8me de votre or.",
				"Diebe*Diebe wollen 20% deines Goldes.", "Ladrones*Unos ladrones quieren un quinto de tu oro.",
				"Ladri*Dei ladri vogliono un quinto del tuo oro.");
		m(132, "Ambush*One of your armies is in danger.", "Embuscade*Une de vos arm\u00e9es est en danger.",
				"Hinterhalt*Eine deiner Armeen ist in Gefahr.", "Emboscada*Uno de tus ej\u00e9rcitos est\u00e1 en peligro.",
				"Imboscata*Uno dei tuoi eserciti \u00e8 in pericolo.");
		m(133, "Revolt*A village wants to break away.", "R\u00e9volte*Un village veut faire s\u00e9cession.",
				"Aufstand*Ein Dorf will sich lossagen.", "Revuelta*Una aldea quiere separarse.",
				"Rivolta*Un villaggio vuole ribellarsi.");
		m(134, "Storm*A storm may stop your march.", "Temp\u00eate*Une temp\u00eate peut bloquer votre marche.",
				"Sturm*Ein Sturm droht deinen Marsch zu stoppen.", "Tormenta*Una tormenta puede frenar tu marcha.",
				"Tempesta*Una tempesta pu\u00f2 fermare la marcia.");
		m(135, "Raiders*Raiders eye your lands.", "Pillards*Des pillards visent vos terres.",
				"R\u00e4uber*R\u00e4uber bedrohen dein Land.", "Saqueadores*Unos saqueadores acechan tus tierras.",
				"Predoni*Dei predoni minacciano le tue terre.");
		m(136, "Plague*A plague threatens your treasury.", "Peste*La peste menace votre tr\u00e9sor.",
				"Seuche*Eine Seuche bedroht deinen Schatz.", "Peste*Una plaga amenaza tu tesoro.",
				"Peste*Una pestilenza minaccia il tesoro.");
		m(137, "Fire*A fire threatens half your gold.", "Incendie*Un incendie menace la moiti\u00e9 de votre or.",
				"Feuer*Ein Feuer bedroht dein halbes Gold.", "Incendio*Un fuego amenaza la mitad de tu oro.",
				"Incendio*Un incendio minaccia met\u00e0 del tuo oro.");
		m(138, "Drought*The next taxes may be lost.", "S\u00e9cheresse*Les prochains imp\u00f4ts sont menac\u00e9s.",
				"Trockenheit*Die n\u00e4chste Steuer ist in Gefahr.", "Sequ\u00eda*Los pr\u00f3ximos impuestos peligran.",
				"Siccit\u00e0*Le prossime tasse sono a rischio.");
		m(139, "Gift*A noble offers you 1000 gold.", "Cadeau*Un noble vous offre 1000 pi\u00e8ces d'or.",
				"Geschenk*Ein Adliger bietet dir 1000 Gold.", "Regalo*Un noble te ofrece 1000 de oro.",
				"Dono*Un nobile ti offre 1000 ori.");
		m(140, "Treasure*Peasants found 1000 gold.", "Tr\u00e9sor*Des paysans ont trouv\u00e9 1000 pi\u00e8ces d'or.",
				"Schatz*Bauern fanden 1000 Gold.", "Tesoro*Unos campesinos hallaron 1000 de oro.",
				"Tesoro*Dei contadini hanno trovato 1000 ori.");
		m(141, "Trade*A caravan pays you 1000 gold.", "Commerce*Une caravane vous paie 1000 pi\u00e8ces d'or.",
				"Handel*Eine Karawane zahlt dir 1000 Gold.", "Comercio*Una caravana te paga 1000 de oro.",
				"Commercio*Una carovana ti paga 1000 ori.");
		m(142, "Ally*A beast helps you for 10 turns.", "Alli\u00e9*Une b\u00eate vous aide pendant 10 tours.",
				"Helfer*Ein Tier hilft dir 10 Runden lang.", "Aliado*Una bestia te ayuda durante 10 turnos.",
				"Alleato*Una bestia ti aiuta per 10 turni."); // + "\N" + 170 with the name of 79 (BMS:713-715)
		m(143, "Blessing*The gods watch over you.", "B\u00e9n\u00e9diction*Les dieux veillent sur vous.",
				"Segen*Ein guter Stern leuchtet dir.", "Bendici\u00f3n*Los dioses velan por ti.",
				"Benedizione*Gli dei vegliano su di te.");
		m(144, "Swift march*You may act once more.", "Marche rapide*Vous pouvez rejouer.",
				"Eilmarsch*Du hast einen weiteren Zug.", "Marcha veloz*Puedes actuar otra vez.",
				"Marcia rapida*Puoi agire ancora.");
		m(145, "Peace*The next great event passes you by.", "Paix*Le prochain grand \u00e9v\u00e9nement vous \u00e9pargne.",
				"Frieden*Das n\u00e4chste gro\u00dfe Ereignis trifft dich nicht.", "Paz*El pr\u00f3ximo gran suceso te evita.",
				"Pace*Il prossimo grande evento ti risparmia.");
		m(146, "Good harvest*The next taxes are doubled.", "Bonne r\u00e9colte*Les prochains imp\u00f4ts sont doubl\u00e9s.",
				"Gute Ernte*Die n\u00e4chste Steuer verdoppelt sich.", "Buena cosecha*Los pr\u00f3ximos impuestos se duplican.",
				"Buon raccolto*Le prossime tasse raddoppiano.");
		m(147, "Great event*Fate tests your realm.", "Grand \u00e9v\u00e9nement*Le destin met votre royaume \u00e0 l'\u00e9preuve.",
				"Gro\u00dfes Ereignis*Das Schicksal stellt dein Reich auf die Probe.", "Gran suceso*El destino pone a prueba tu reino.",
				"Grande evento*Il destino mette alla prova il regno.");
		// 148: the part before '*' is also the "bonus round" label on screen 32 (BMS:1046-1047)
		m(148, "Tribute*Your people send you 1500 gold.", "Tribut*Votre peuple vous envoie 1500 pi\u00e8ces d'or.",
				"Tribut*Dein Volk schickt dir 1500 Gold.", "Tributo*Tu pueblo te env\u00eda 1500 de oro.",
				"Tributo*Il tuo popolo ti invia 1500 ori.");
		m(149, "Taxes*Collect the taxes of your lands.#No taxes this time.", "Imp\u00f4ts*Levez les imp\u00f4ts de vos terres.#Pas d'imp\u00f4ts cette fois.",
				"Steuern*Treibe die Steuern ein.#Diesmal keine Steuern.", "Impuestos*Recauda los impuestos de tus tierras.#Esta vez no hay impuestos.",
				"Tasse*Riscuoti le tasse delle tue terre.#Niente tasse stavolta.");
		m(150, "*Quit to the main menu?\\NYour campaign is saved.", "*Retourner au menu principal?\\NVotre campagne est sauvegard\u00e9e.",
				"*Spiel verlassen?\\NDeine Kampagne ist gespeichert.", "*\u00bfVolver al inicio?\\NTu campa\u00f1a queda guardada.",
				"*Tornare al menu principale?\\NLa campagna \u00e8 salvata.");

		// --- Tips: title 192 + t, body 216 + t (BMS:811, G:552-564). 218 and 219 need a ':'
		// (screen 76 cuts there, G:558) with <V> after it (the icons, BMS:866); 223 has no <V>.
		m(192, "Your turn", "Votre tour", "Deine Runde", "Tu turno", "Il tuo turno");
		m(193, "Treasure", "Tr\u00e9sor", "Schatz", "Tesoro", "Tesoro");
		m(194, "Gems", "Gemmes", "Edelsteine", "Gemas", "Gemme");
		m(195, "Danger", "Danger", "Gefahr", "Peligro", "Pericolo");
		m(196, "Gamble", "Pari", "Wagnis", "Apuesta", "Scommessa");
		m(197, "Taxes", "Imp\u00f4ts", "Steuern", "Impuestos", "Tasse");
		m(198, "Gold", "Or", "Gold", "Oro", "Oro");
		m(199, "Battle", "Combat", "Kampf", "Batalla", "Battaglia"); // also the title of events 27/111 (G5:1369, 1389)
		m(216, "Each turn, move your armies and recruit troops.", "\u00c0 chaque tour, d\u00e9placez vos arm\u00e9es et recrutez.",
				"Bewege jede Runde deine Armeen und wirb Truppen an.", "En cada turno, mueve tus ej\u00e9rcitos y recluta tropas.",
				"A ogni turno muovi gli eserciti e recluta truppe.");
		m(217, "Win the challenge to claim the treasure.", "Gagnez le d\u00e9fi pour prendre le tr\u00e9sor.",
				"Gewinne den Kampf, dann ist der Schatz dein.",
				"Gana el desaf\u00edo para llevarte el tesoro.", "Vinci la sfida per prendere il tesoro.");
		m(218, "Match these gems to win: <V>", "Alignez ces gemmes pour gagner: <V>", "Verbinde diese Steine zum Sieg: <V>",
				"Une estas gemas para ganar: <V>", "Allinea queste gemme per vincere: <V>");
		m(219, "Match these gems to stop it: <V>", "Alignez ces gemmes pour l'arr\u00eater: <V>", "Verbinde diese Steine zur Abwehr: <V>",
				"Une estas gemas para detenerlo: <V>", "Allinea queste gemme per fermarlo: <V>");
		m(220, "Fortune favours the bold.", "La fortune sourit aux audacieux.", "Wer wagt, gewinnt.",
				"La fortuna sonr\u00ede a los audaces.", "La fortuna aiuta gli audaci.");
		m(221, "More land brings more taxes.", "Plus de terres, plus d'imp\u00f4ts.", "Mehr Land bringt mehr Steuern.",
				"M\u00e1s tierras traen m\u00e1s impuestos.", "Altre terre, altre tasse.");
		m(222, "Win to fill your treasury.", "Gagnez pour remplir votre tr\u00e9sor.", "Siege, und dein Schatz w\u00e4chst.",
				"Gana para llenar tu tesoro.", "Vinci per riempire il tesoro.");
		m(223, "Defeat every unit of the enemy army.", "Battez toutes les unit\u00e9s de l'arm\u00e9e ennemie.",
				"Besiege jede Einheit der feindlichen Armee.", "Derrota a todas las unidades del ej\u00e9rcito enemigo.",
				"Sconfiggi ogni unit\u00e0 dell'esercito nemico.");
		// 53: random tip lines, exactly split by "\N", at least 12 lines (BMS:758, pick 0..11);
		// shown under 55 + ":"
		m(55, "Tip", "Astuce", "Tipp", "Consejo", "Consiglio");
		m(53, "Castles let you recruit troops.\\NVillages pay 100 gold when taken.\\NMerge armies to make them stronger.\\NEach army may move once per turn.\\NTaxes come every three rounds.\\NMore land means more taxes.\\NMercenaries and catapults cost gold each turn.\\NShrines destroy undead troops.\\NTemples keep bad events away.\\NHold the scroll key to see the whole map.\\NPress the info key on an army to inspect it.\\NTake four castles to win.",
				"Les ch\u00e2teaux permettent de recruter.\\NLes villages rapportent 100 pi\u00e8ces d'or.\\NR\u00e9unissez vos arm\u00e9es pour les renforcer.\\NChaque arm\u00e9e bouge une fois par tour.\\NLes imp\u00f4ts tombent tous les trois tours.\\NPlus de terres, plus d'imp\u00f4ts.\\NMercenaires et catapultes se paient \u00e0 chaque tour.\\NLes sanctuaires d\u00e9truisent les morts-vivants.\\NLes temples \u00e9loignent les malheurs.\\NLa touche de d\u00e9filement montre toute la carte.\\NLa touche info d\u00e9crit une arm\u00e9e.\\NPrenez quatre ch\u00e2teaux pour gagner.",
				"Burgen lassen dich Truppen anwerben.\\NEin Dorf bringt bei Einnahme 100 Gold.\\NVereine Armeen, um sie zu st\u00e4rken.\\NJede Armee zieht einmal pro Runde.\\NSteuern gibt es alle drei Runden.\\NMehr Land bringt mehr Steuern.\\NLandsknechte und Katapulte kosten jede Runde Gold.\\NSchreine vernichten Untote.\\NTempel halten Unheil fern.\\NHalte die Rolltaste, um die ganze Karte zu sehen.\\NDie Infotaste zeigt eine Armee genau.\\NErobere vier Burgen, um zu siegen.",
				"Los castillos te dejan reclutar tropas.\\NLas aldeas dan 100 de oro al tomarlas.\\NUne ej\u00e9rcitos para hacerlos m\u00e1s fuertes.\\NCada ej\u00e9rcito se mueve una vez por turno.\\NLos impuestos llegan cada tres rondas.\\NM\u00e1s tierras, m\u00e1s impuestos.\\NMercenarios y catapultas cuestan oro cada turno.\\NLos santuarios destruyen a los no muertos.\\NLos templos alejan las desgracias.\\NMant\u00e9n la tecla de desplazamiento para ver el mapa.\\NLa tecla info muestra un ej\u00e9rcito.\\NToma cuatro castillos para ganar.",
				"I castelli ti fanno reclutare truppe.\\NI villaggi danno 100 ori quando li prendi.\\NUnisci gli eserciti per rafforzarli.\\NOgni esercito si muove una volta per turno.\\NLe tasse arrivano ogni tre turni.\\NAltre terre, altre tasse.\\NMercenari e catapulte costano oro ogni turno.\\NI santuari distruggono i non morti.\\NI templi tengono lontane le sventure.\\NTieni premuto il tasto di scorrimento per la mappa.\\NIl tasto info descrive un esercito.\\NPrendi quattro castelli per vincere.");

		// --- Tutorial (G6:536-551, BMS:790, G5:1648, G8:156, G7:81-97)
		m(172, "Well done! Lesson complete.", "Bravo! Le\u00e7on termin\u00e9e.", "Gut gemacht! Lektion beendet.",
				"\u00a1Bien hecho! Lecci\u00f3n completa.", "Ben fatto! Lezione completata.");
		// 173: lesson names by level / 10 (at least 5 lines, 8 given), G6:541
		m(173, "Buildings\\NRecruiting\\NMoving\\NMerging\\NEnemies\\NBattle basics\\NSpecial gems\\NFinal battle",
				"B\u00e2timents\\NRecrutement\\ND\u00e9placement\\NFusion\\NEnnemis\\NBases du combat\\NGemmes sp\u00e9ciales\\NDernier combat",
				"Geb\u00e4ude\\NAnwerben\\NBewegen\\NVereinen\\NFeinde\\NKampfgrundlagen\\NSondersteine\\NLetzter Kampf",
				"Edificios\\NReclutar\\NMover\\NUnir\\NEnemigos\\NBases del combate\\NGemas especiales\\NBatalla final",
				"Edifici\\NReclutare\\NMuovere\\NUnire\\NNemici\\NBasi della battaglia\\NGemme speciali\\NBattaglia finale");
		// 174..177: walkthrough steps 0..3, each under 189 (G6:550)
		m(174, "Move the cursor with the arrow keys.", "D\u00e9placez le curseur avec les fl\u00e8ches.",
				"Bewege den Cursor mit den Pfeiltasten.", "Mueve el cursor con las flechas.", "Muovi il cursore con le frecce.");
		m(175, "Press 5 or fire to pick a cell.", "Appuyez sur 5 ou feu pour choisir une case.",
				"Mit 5 oder Feuer w\u00e4hlst du ein Feld.", "Pulsa 5 o fuego para elegir una casilla.",
				"Premi 5 o fuoco per scegliere una casella.");
		m(176, "Left and right choose how many.", "Gauche et droite choisissent combien.", "Links und rechts w\u00e4hlen die Anzahl.",
				"Izquierda y derecha eligen cu\u00e1ntos.", "Sinistra e destra scelgono quanti.");
		m(177, "Then pick the cell to go to.", "Puis choisissez la case d'arriv\u00e9e.", "Dann w\u00e4hle das Zielfeld.",
				"Luego elige la casilla de destino.", "Poi scegli la casella di arrivo.");
		m(180, "Goal", "Objectif", "Ziel", "Objetivo", "Obiettivo");
		m(181, "The left soft key skips this lesson.", "La touche gauche passe cette le\u00e7on.",
				"Die linke Taste beendet die Lektion.", "La tecla izquierda salta esta lecci\u00f3n.",
				"Il tasto sinistro salta questa lezione.");
		// 182 + level / 10: goal of the lesson (levels 0..40)
		m(182, "Visit one building of each kind.", "Visitez un b\u00e2timent de chaque sorte.", "Besuche ein Geb\u00e4ude jeder Art.",
				"Visita un edificio de cada tipo.", "Visita un edificio di ogni tipo.");
		m(183, "Recruit troops at your castle.", "Recrutez des troupes dans votre ch\u00e2teau.", "Wirb Truppen in deiner Burg an.",
				"Recluta tropas en tu castillo.", "Recluta truppe nel tuo castello.");
		m(184, "Move your army to the marked cell.", "D\u00e9placez votre arm\u00e9e sur la case marqu\u00e9e.",
				"Ziehe deine Armee auf das markierte Feld.", "Mueve tu ej\u00e9rcito a la casilla marcada.",
				"Muovi l'esercito nella casella segnata.");
		m(185, "Merge your two armies.", "R\u00e9unissez vos deux arm\u00e9es.", "Vereine deine beiden Armeen.",
				"Une tus dos ej\u00e9rcitos.", "Unisci i tuoi due eserciti.");
		m(186, "Attack an enemy army.", "Attaquez une arm\u00e9e ennemie.", "Greife eine feindliche Armee an.",
				"Ataca un ej\u00e9rcito enemigo.", "Attacca un esercito nemico.");
		// 187: opening dialog 29 of the map lessons (enterMap), as 188 is dialog 30 (G5:1648)
		m(187, "Welcome! Follow the hints to learn the map.", "Bienvenue! Suivez les conseils pour d\u00e9couvrir la carte.",
				"Willkommen! Folge den Hinweisen, um die Karte kennenzulernen.", "\u00a1Bienvenido! Sigue las pistas para conocer el mapa.",
				"Benvenuto! Segui i suggerimenti per conoscere la mappa.");
		m(188, "Well done! Next: recruiting troops.", "Bien! Ensuite: recruter des troupes.", "Gut! Als N\u00e4chstes: Truppen anwerben.",
				"\u00a1Bien! Ahora: reclutar tropas.", "Bene! Ora: reclutare truppe."); // also after lesson 0, G5:1648
		m(189, "Hint", "Conseil", "Hinweis", "Pista", "Suggerimento");
		m(190, "Follow the hints", "Suivez les conseils", "Folge den Hinweisen", "Sigue las pistas", "Segui i suggerimenti"); // G8:156
	}

	static void definePortuguese() {
		pt(1, "Sim");
		pt(2, "N\u00e3o");
		pt(3, "OK");
		pt(8, "Aguarda");
		pt(22, "Dispensar");
		pt(30, "Voltar");
		pt(47, "Menu");
		pt(112, "Prime uma tecla");
		pt(129, "Saltar");
		pt(154, "Fim do turno");
		pt(6, "Pausa");
		pt(10, "Configura\u00e7\u00e3o");
		pt(15, "Ajuda");
		pt(16, "Sobre");
		pt(31, "Batalha r\u00e1pida");
		pt(171, "Tutorial");
		pt(204, "Menu principal");
		pt(211, "Demo");
		pt(17, "Jogar");
		pt(18, "Continuar");
		pt(19, "Sair");
		pt(20, "Idioma");
		pt(240, "Cl\u00e1ssico");
		pt(241, "Ca\u00e7a ao tesouro");
		pt(242, "Quebra-cabe\u00e7as");
		pt(243, "Defesa");
		pt(244, "Duelo de senhores");
		pt(245, "Cobran\u00e7a");
		pt(246, "Corrida ao ouro");
		pt(247, "Batalha de ex\u00e9rcitos");
		pt(248, "O mapa");
		pt(249, "Batalha 1");
		pt(250, "Batalha 2");
		pt(251, "Batalha 3");
		pt(4, "Ligar o som?");
		pt(5, "Um jogo de reinos e batalhas de gemas.\\NConquista a terra castelo a castelo.\\N\\NVers\u00e3o 1.0");
		pt(7, "Obrigado por jogares!");
		pt(9, "Gostaste da demo?\\NO jogo completo tem a campanha inteira.");
		pt(252, "Vit\u00f3ria! Quatro castelos ostentam o teu estandarte. A terra \u00e9 tua.");
		pt(253, "Derrota. O teu derradeiro castelo caiu.");
		pt(11, "Som");
		pt(12, "Melodias");
		pt(13, "Efeitos");
		pt(14, "N\u00e3o");
		pt(21, "Sim");
		pt(57, "Dicas");
		pt(113, "Retomar");
		pt(127, "Retirar");
		pt(128, "Sair");
		pt(224, "Objetivo");
		pt(225, "Batalhas");
		pt(226, "O mapa");
		pt(227, "Controlos");
		pt(228, "Extras");
		pt(27, "Cr\u00e9ditos");
		pt(28, "Dicas");
		pt(229, "Conduz o teu senhor \u00e0 gl\u00f3ria.\\NRecruta ex\u00e9rcitos, visita edif\u00edcios e conquista castelos.\\NQuem tiver quatro castelos ganha a terra.");
		pt(230, "As batalhas travam-se num tabuleiro de gemas. Troca duas gemas vizinhas para alinhar tr\u00eas ou mais.\\N\u00f7 recupera a vida.\\N\u00f9 \u00f8 enchem os teus poderes.\\N\u00fa carrega o ataque especial.\\N\u00f5 \u00f6 atingem o inimigo.");
		pt(231, "Move o cursor pelo mapa.\\NEscolhe um ex\u00e9rcito com 5 e depois uma casa iluminada.\\NCada ex\u00e9rcito move-se uma vez por turno.\\NRecruta tropas nos teus castelos.\\NTermina o turno com a tecla esquerda.");
		pt(232, "Setas ou 2 4 6 8: mover.\\N5 ou fogo: escolher.\\NTecla esquerda: a\u00e7\u00e3o.\\NTecla direita: menu.\\NTecla info: detalhes.\\NMant\u00e9m a tecla de deslocamento para ver o mapa todo.");
		pt(233, "Obrigado por jogares!\\NMais aventuras esperam por ti.\\N\\N<B>\\N<V>.");
		pt(234, "C\u00f3digo, arte e textos: a equipa de desenvolvimento.\\NArte provis\u00f3ria.\\NVers\u00e3o 1.0");
		pt(237, "Mais jogos*Jogo completo");
		pt(238, "Encontra-o no menu principal*Desbloqueia todos os reinos no menu principal");
		pt(58, "Jogar outra vez?");
		pt(202, "Come\u00e7ar uma nova campanha? O jogo guardado ser\u00e1 perdido.");
		pt(203, "Sair do jogo?");
		pt(205, "Retirar? A batalha conta como perdida.");
		pt(214, "Abrir o site?");
		pt(46, "Jogar primeiro o tutorial?");
		pt(201, "Quatro senhores lutam pela terra.\\NCada um tem um s\u00f3 castelo.\\NQuem tomar quatro castelos governa tudo.\\NO teu estandarte espera.");
		pt(32, "Dispensar quantos?");
		pt(115, "Quantos?");
		pt(124, "Ouro insuficiente.");
		pt(125, "Juntar estes ex\u00e9rcitos?");
		pt(114, "Terminar o turno?\\NAinda h\u00e1 ex\u00e9rcitos que se podem mover.");
		pt(158, "Este ex\u00e9rcito est\u00e1 completo.*Estas tropas n\u00e3o podem marchar juntas.");
		pt(159, "Escolhe o teu lutador*Escolhe o inimigo");
		pt(118, "O teu ex\u00e9rcito caiu.");
		pt(23, "Terra natal");
		pt(24, "Floresta");
		pt(25, "Montanhas");
		pt(26, "Plan\u00edcies");
		pt(34, "Alinhamento");
		pt(39, "Classe");
		pt(40, "Senhor*Fera#Soldado");
		pt(41, "Habilidades");
		pt(65, "Nenhum");
		pt(66, "Bem");
		pt(67, "Neutro");
		pt(68, "Mal");
		pt(69, "Ouro");
		pt(116, "Ronda");
		pt(117, "Pre\u00e7o");
		pt(157, "Experi\u00eancia");
		pt(107, "Menos*Mais#dano");
		pt(108, "Menos*Mais#defesa");
		pt(109, "Magia*Sem magia");
		pt(110, "Cura*Sem cura");
		pt(111, "Eventos*sobretudo bons#sobretudo maus");
		pt(70, "Rainha elfa*Guia o povo da floresta.");
		pt(71, "Alto cavaleiro*Jurou defender os fracos.");
		pt(72, "Rei an\u00e3o*Senhor das galerias profundas.");
		pt(73, "Khan n\u00f3mada*Cavalga com o vento.");
		pt(74, "Senhor lich*Comanda os mortos sem descanso.");
		pt(75, "Caudilho orc*Reina pelo medo e pelo ferro.");
		pt(76, "Lobo*R\u00e1pido e faminto.");
		pt(77, "Aranha gigante*A sua picada enfraquece o inimigo.");
		pt(78, "Troll*Lento, mas muito forte.");
		pt(79, "Grifo*Uma altiva fera dos c\u00e9us.");
		pt(80, "Fantasma*Dif\u00edcil de atingir.");
		pt(81, "Golem*Uma est\u00e1tua de pedra viva.");
		pt(82, "Serpe*Ataca do alto.");
		pt(83, "Drag\u00e3o*O terror de todos os reinos.");
		pt(84, "Espadachim*Um infante robusto.");
		pt(85, "Arqueiro*Ataca de longe.");
		pt(86, "Cavaleiro*Cavalaria pesada.");
		pt(87, "Batedor*Barato e r\u00e1pido.");
		pt(88, "Piqueiro*Trava os cavaleiros em carga.");
		pt(89, "Besteiro*Perfura armaduras.");
		pt(90, "Sacerdote*Cura e aben\u00e7oa.");
		pt(91, "Mercen\u00e1rio*Forte, mas cobra a cada turno.");
		pt(92, "Mago*Mestre de feiti\u00e7os.");
		pt(93, "Catapulta*Derruba muralhas. Exige manuten\u00e7\u00e3o.");
		pt(94, "Esqueleto*Morto-vivo. Os santu\u00e1rios destroem-no.");
		pt(95, "Santu\u00e1rio*Solo sagrado. Aqui os mortos-vivos perecem.");
		pt(96, "Templo*Os sacerdotes guardam o teu reino a troco de ouro.");
		pt(97, "Mercado*Os mercadores pagam por estradas seguras.");
		pt(98, "Taberna*Aposta uma fortuna.");
		pt(99, "Torre*Um her\u00f3i pode juntar-se a ti.");
		pt(100, "Banco*O teu tesouro pode crescer ou encolher.");
		pt(101, "Covil*Aqui vivem feras selvagens.");
		pt(102, "Ru\u00ednas*Velhas pedras escondem velhos poderes.");
		pt(103, "Gruta do drag\u00e3o*L\u00e1 dentro esperam ouro e perigo.");
		pt(104, "Cripta*Aqui os mortos n\u00e3o descansam.");
		pt(105, "Aldeia*D\u00e1 100 moedas de ouro quando tomada.");
		pt(106, "Castelo*Sede de um senhor. Toma quatro para vencer.");
		pt(160, "Rezar aqui por 7 turnos de paz?*O santu\u00e1rio est\u00e1 em sil\u00eancio.");
		pt(161, "Pagar 2000 moedas de ouro por 7 turnos de seguran\u00e7a?*Os sacerdotes querem 2000 moedas de ouro.");
		pt(162, "Os mercadores oferecem-te 200 moedas de ouro.*O mercado est\u00e1 fechado.");
		pt(163, "Jogar aos dados por ouro?*Ningu\u00e9m quer jogar.");
		pt(164, "Um her\u00f3i espera na torre.*A torre est\u00e1 vazia.");
		pt(165, "Confiar o teu ouro aos banqueiros?*O banco est\u00e1 fechado.");
		pt(166, "Umas feras podem juntar-se ao teu ex\u00e9rcito.*O covil est\u00e1 vazio.");
		pt(167, "Algo se agita nas ru\u00ednas.*S\u00f3 resta p\u00f3.");
		pt(168, "O drag\u00e3o guarda o seu tesouro.*O drag\u00e3o partiu, mas o ouro dele est\u00e1 aqui!/A gruta est\u00e1 vazia.");
		pt(169, "Os mortos podem servir-te.*A cripta est\u00e1 selada.");
		pt(170, "<V> junta-se ao teu ex\u00e9rcito!");
		pt(130, "Novo turno*Os teus ex\u00e9rcitos aguardam ordens.");
		pt(131, "Gatunos*Uns gatunos querem um quinto do teu ouro.");
		pt(132, "Emboscada*Um dos teus ex\u00e9rcitos est\u00e1 em perigo.");
		pt(133, "Revolta*Uma aldeia quer separar-se.");
		pt(134, "Tempestade*Uma tempestade pode travar a tua marcha.");
		pt(135, "Saqueadores*H\u00e1 saqueadores de olho nas tuas terras.");
		pt(136, "Peste*Uma peste amea\u00e7a o teu tesouro.");
		pt(137, "Inc\u00eandio*Um inc\u00eandio amea\u00e7a metade do teu ouro.");
		pt(138, "Seca*Os pr\u00f3ximos impostos podem perder-se.");
		pt(139, "Presente*Um nobre oferece-te 1000 moedas de ouro.");
		pt(140, "Tesouro*Uns camponeses acharam 1000 moedas de ouro.");
		pt(141, "Com\u00e9rcio*Uma caravana paga-te 1000 moedas de ouro.");
		pt(142, "Aliado*Uma fera ajuda-te durante 10 turnos.");
		pt(143, "B\u00ean\u00e7\u00e3o*Os deuses velam por ti.");
		pt(144, "Marcha r\u00e1pida*Podes agir mais uma vez.");
		pt(145, "Paz*O pr\u00f3ximo grande evento passa-te ao lado.");
		pt(146, "Boa colheita*Os pr\u00f3ximos impostos duplicam.");
		pt(147, "Grande evento*O destino testa o teu reino.");
		pt(148, "Tributo*O teu povo envia-te 1500 moedas de ouro.");
		pt(149, "Impostos*Cobra os impostos das tuas terras.#Desta vez n\u00e3o h\u00e1 impostos.");
		pt(150, "*Voltar ao menu principal?\\NA tua campanha fica guardada.");
		pt(192, "A tua vez");
		pt(193, "Tesouro");
		pt(194, "Gemas");
		pt(195, "Perigo");
		pt(196, "Aposta");
		pt(197, "Impostos");
		pt(198, "Ouro");
		pt(199, "Batalha");
		pt(216, "Em cada turno, move os teus ex\u00e9rcitos e recruta tropas.");
		pt(217, "Vence o desafio para ficares com o tesouro.");
		pt(218, "Alinha estas gemas para vencer: <V>");
		pt(219, "Alinha estas gemas para o travar: <V>");
		pt(220, "A sorte protege os audazes.");
		pt(221, "Mais terras trazem mais impostos.");
		pt(222, "Vence para encheres o teu tesouro.");
		pt(223, "Derrota todas as unidades do ex\u00e9rcito inimigo.");
		pt(55, "Dica");
		pt(53, "Os castelos permitem recrutar tropas.\\NAs aldeias d\u00e3o 100 moedas de ouro ao serem tomadas.\\NJunta ex\u00e9rcitos para os tornar mais fortes.\\NCada ex\u00e9rcito move-se uma vez por turno.\\NOs impostos chegam a cada tr\u00eas rondas.\\NMais terras, mais impostos.\\NMercen\u00e1rios e catapultas custam ouro a cada turno.\\NOs santu\u00e1rios destroem tropas mortas-vivas.\\NOs templos afastam os maus eventos.\\NMant\u00e9m a tecla de deslocamento para ver o mapa inteiro.\\NPrime a tecla info num ex\u00e9rcito para o examinar.\\NToma quatro castelos para vencer.");
		pt(172, "Muito bem! Li\u00e7\u00e3o conclu\u00edda.");
		pt(173, "Edif\u00edcios\\NRecrutar\\NMover\\NJuntar\\NInimigos\\NBases da batalha\\NGemas especiais\\NBatalha final");
		pt(174, "Move o cursor com as setas.");
		pt(175, "Prime 5 ou fogo para escolher uma casa.");
		pt(176, "Esquerda e direita escolhem quantos.");
		pt(177, "Depois escolhe a casa de destino.");
		pt(180, "Objetivo");
		pt(181, "A tecla esquerda salta esta li\u00e7\u00e3o.");
		pt(182, "Visita um edif\u00edcio de cada tipo.");
		pt(183, "Recruta tropas no teu castelo.");
		pt(184, "Move o teu ex\u00e9rcito para a casa marcada.");
		pt(185, "Junta os teus dois ex\u00e9rcitos.");
		pt(186, "Ataca um ex\u00e9rcito inimigo.");
		pt(187, "Bem-vindo! Segue as pistas para conheceres o mapa.");
		pt(188, "Muito bem! A seguir: recrutar tropas.");
		pt(189, "Pista");
		pt(190, "Segue as pistas");
	}

	static void writeMessageTables() throws IOException {
		if (messageIds.size() > 255) throw new IllegalStateException("too many messages: " + messageIds.size());
		for (int lang = 0; lang < TABLE_NAMES.length; lang++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(messageIds.size());
			for (int i = 0; i < messageIds.size(); i++) {
				int id = messageIds.get(i);
				String text = messageTexts.get(i)[lang];
				checkText(TABLE_NAMES[lang] + "#" + id, text, contains(ICON_TEXT_IDS, id));
				out.writeByte(IGNORED_BYTE);
				out.writeByte(id);
				out.writeByte(IGNORED_BYTE);
				out.writeUTF(text);
			}
			save(TABLE_NAMES[lang], bytes);
		}
	}

	/** Every character needs a glyph (or is space/tab, or an icon 245..251 where allowed). */
	static void checkText(String where, String text, boolean iconsAllowed) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean ok = c == ' ' || c == '\t' || hasGlyph(c) || (iconsAllowed && c >= 245 && c <= 251);
			if (!ok) throw new IllegalStateException(where + ": no glyph for char " + (int) c + " in \"" + text + "\"");
		}
	}

	static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// 4a. C: 9 ints, read in this order at G5:474-483 (screen 1, step 3).
	// ------------------------------------------------------------------------------------------

	static final int SCREEN_COLOR = 0x101828; // screen fill behind menus, dialogs, splashes (G6:70, G7:63, G8:463)
	static final int FRAME_COLOR_TOP = 0x3C4C78; // menu bar gradient top, soft-key bar (BMS:1566, G8:659)
	static final int SEPARATOR_COLOR = 0xC8D0E8; // 1 px lines of the menu and soft-key bars (BMS:1567, G8:661)
	static final int FRAME_COLOR_BOTTOM = 0x1C2848; // menu bar gradient bottom (BMS:1566)
	static final int BACKGROUND_COLOR = 0x8090C0; // inner frame line, dialog top/bottom lines (BMS:1373, 1398)
	static final int ACCENT_COLOR = 0xE0C060; // outer frame line (BMS:1397)
	static final int BORDER_COLOR = 0xE0B040; // portrait and panel borders (G7:153, G8:271, G8:619)
	static final int SELECTION_COLOR = 0xFFE8A0; // selection frame and amount box outline of the icon carousels (G4)
	static final int PANEL_COLOR = 0x28385C; // panel fill behind icons and portraits (G7:136, G8:617)

	static final int[] COLOURS_IN_FILE_ORDER = { SCREEN_COLOR, FRAME_COLOR_TOP, SEPARATOR_COLOR, FRAME_COLOR_BOTTOM,
			BACKGROUND_COLOR, ACCENT_COLOR, BORDER_COLOR, SELECTION_COLOR, PANEL_COLOR };

	static void writeColours() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int colour : COLOURS_IN_FILE_ORDER) out.writeInt(colour);
		save("C", bytes);
	}

	// ------------------------------------------------------------------------------------------
	// 4b. FPG (G5:490-514, screen 1 step 4): 25 x {word statsA, word statsB, int bonusPacked,
	// byte categoryCode}, 11 x int priceTable, 16 x short matchupTable, 6 x {word colour, byte tier}.
	// statsA byte0 -> battle stat 5, byte1 -> stat 4, byte2 -> stat 22 "special charge" (shown
	// after icon 250) (BMS:1113-1115, 1055). statsB byte0 x3 -> stat 19 life (icon 247), byte1 ->
	// stat 20 (icon 249), byte2 -> stat 21 (icon 248) (BMS:1106, 1052-1054). bonusPacked: 4
	// percentages, 100 = neutral; bytes 0/1 scale row 1 and are shown with messages 107/108,
	// bytes 2/3 scale row 0 and use 109/110 (BMS:1063-1080, 1207-1212). Byte 0 is the lowest.
	// ------------------------------------------------------------------------------------------

	// categoryCodes must be 0..3: they index matchupTable[(attacker << 2) + defender] (BMS:1205)
	static final int FOOT = 0, MOUNTED = 1, RANGED = 2, MAGIC = 3;

	static int bytes3(int byte0, int byte1, int byte2) {
		return byte0 | byte1 << 8 | byte2 << 16;
	}

	static int bonus(int byte0, int byte1, int byte2, int byte3) {
		return byte0 | byte1 << 8 | byte2 << 16 | byte3 << 24;
	}

	static final int N = 100; // neutral bonus percentage

	/** One row per unit/hero id 0..24 (same order as messages 70..94). */
	static final int[][] UNITS = {
		// { stat5, stat4, special max (22), life/3 (19), power A (20), power B (21), bonus0..3, category }
		// lords 0..5 (one per faction)
		{ 12, 12, 50, 40, 55, 55, N, N, 110, N, RANGED }, // 0 Elf Queen
		{ 13, 11, 55, 45, 50, 50, N, 110, N, N, MOUNTED }, // 1 High Knight
		{ 11, 14, 60, 45, 50, 45, N, 115, N, N, FOOT }, // 2 Dwarf King
		{ 14, 10, 45, 38, 55, 50, 110, N, N, N, MOUNTED }, // 3 Nomad Khan
		{ 10, 12, 50, 38, 60, 60, N, N, 120, 0, MAGIC }, // 4 Lich Lord
		{ 14, 11, 55, 44, 45, 50, 115, 90, N, N, FOOT }, // 5 Orc Warlord
		// beasts 6..13
		{ 12, 8, 40, 30, 45, 40, N, N, N, N, MOUNTED }, // 6 Wolf
		{ 10, 9, 45, 30, 45, 45, N, N, 110, N, FOOT }, // 7 Giant Spider
		{ 14, 12, 60, 45, 40, 40, 110, 90, N, N, FOOT }, // 8 Troll
		{ 12, 10, 50, 36, 50, 50, N, N, N, 110, MOUNTED }, // 9 Griffin
		{ 9, 13, 50, 28, 50, 55, N, 120, N, 0, MAGIC }, // 10 Ghost
		{ 13, 15, 65, 48, 35, 35, 90, 120, N, N, FOOT }, // 11 Golem
		{ 12, 10, 55, 38, 50, 45, N, N, 110, N, MOUNTED }, // 12 Wyvern
		{ 15, 14, 70, 50, 55, 55, 120, 110, N, N, MAGIC }, // 13 Dragon
		// troops 14..24 (recruitable, prices below)
		{ 11, 11, 50, 36, 45, 45, N, N, N, N, FOOT }, // 14 Swordsman
		{ 10, 9, 45, 32, 50, 45, N, 90, N, N, RANGED }, // 15 Archer
		{ 13, 12, 55, 40, 45, 45, 110, N, N, N, MOUNTED }, // 16 Knight
		{ 9, 8, 40, 28, 50, 50, 90, 90, N, N, FOOT }, // 17 Scout
		{ 10, 12, 50, 36, 45, 45, N, 110, N, N, FOOT }, // 18 Pikeman
		{ 12, 9, 50, 34, 50, 45, 110, N, N, N, RANGED }, // 19 Crossbowman
		{ 8, 10, 55, 32, 55, 60, 90, N, N, 120, MAGIC }, // 20 Priest
		{ 13, 12, 55, 40, 50, 50, 110, 110, N, N, FOOT }, // 21 Mercenary (upkeep)
		{ 10, 9, 60, 32, 60, 60, N, 90, 120, N, MAGIC }, // 22 Mage
		{ 15, 8, 65, 36, 40, 40, 120, 80, N, N, RANGED }, // 23 Catapult (upkeep)
		{ 9, 10, 45, 30, 45, 45, N, N, N, 0, FOOT }, // 24 Skeleton
	};

	/** priceTable[k] for unit kind 14 + k: price in the low 24 bits (never 0, BMS:968), upkeep per
	 *  unit and turn in the top byte for kinds 21 and 23 (G3:227-231). priceTable[3] (the
	 *  cheapest) is the "can still recruit" threshold of G3:58. */
	static final int[][] PRICES = {
		// { price, upkeep }
		{ 150, 0 }, // 14 Swordsman
		{ 200, 0 }, // 15 Archer
		{ 400, 0 }, // 16 Knight
		{ 100, 0 }, // 17 Scout
		{ 180, 0 }, // 18 Pikeman
		{ 260, 0 }, // 19 Crossbowman
		{ 300, 0 }, // 20 Priest
		{ 350, 20 }, // 21 Mercenary
		{ 500, 0 }, // 22 Mage
		{ 600, 30 }, // 23 Catapult
		{ 120, 0 }, // 24 Skeleton
	};

	/** matchupTable[(attackerCategory << 2) + defenderCategory]: percent; low byte when the player
	 *  attacks first, high byte otherwise (BMS:1205). Rows = attacker FOOT, MOUNTED, RANGED, MAGIC. */
	static final int[][][] MATCHUPS = {
		// vs FOOT, MOUNTED, RANGED, MAGIC: { lowByte, highByte }
		{ { 100, 100 }, { 90, 100 }, { 120, 110 }, { 100, 100 } }, // FOOT
		{ { 120, 110 }, { 100, 100 }, { 120, 120 }, { 90, 90 } }, // MOUNTED
		{ { 110, 100 }, { 90, 90 }, { 100, 100 }, { 110, 100 } }, // RANGED
		{ { 110, 110 }, { 110, 100 }, { 90, 90 }, { 100, 100 } }, // MAGIC
	};

	/** Faction colour (RGB, G6:158, G7:153, G8:120) and tier 1 good / 2 neutral / 3 evil
	 *  (message 65 + tier, BMS:1044; odds G:220; price G5:1514). Index = faction = lord id. */
	static final int[][] FACTIONS = {
		{ 0x30B040, 1 }, // 0 elves, green
		{ 0x3068E0, 1 }, // 1 knights, blue
		{ 0xE0B020, 2 }, // 2 dwarves, gold
		{ 0xE07020, 2 }, // 3 nomads, orange
		{ 0x9030C0, 3 }, // 4 undead, purple
		{ 0xD02020, 3 }, // 5 orcs, red
	};

	static void writeUnitTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int[] u : UNITS) {
			writeWord(out, bytes3(u[0], u[1], u[2])); // statsA
			writeWord(out, bytes3(u[3], u[4], u[5])); // statsB
			out.writeInt(bonus(u[6], u[7], u[8], u[9])); // bonusPacked
			out.writeByte(u[10]); // categoryCode
		}
		for (int[] p : PRICES) out.writeInt(p[1] << 24 | p[0]);
		for (int[][] row : MATCHUPS) {
			for (int[] cell : row) out.writeShort(cell[1] << 8 | cell[0]);
		}
		for (int[] f : FACTIONS) {
			writeWord(out, f[0]);
			out.writeByte(f[1]);
		}
		save("FPG", bytes);
	}

	static void writeWord(DataOutputStream out, int value) throws IOException {
		out.writeByte(value >> 16);
		out.writeByte(value >> 8);
		out.writeByte(value);
	}

	// ------------------------------------------------------------------------------------------
	// 5. Images: flat opaque placeholders, one colour each. Sizes fit a 176x220 screen.
	// ------------------------------------------------------------------------------------------

	/** { name, width, height, colour }: fixed names (resources.md section 1.1 and 1.3). */
	static final Object[][] IMAGES = {
		// start-up and menus
		{ "L2", 100, 6, 0x40E040 }, // loading bar, drawn at title y + 31 (G8:636-645)
		{ "TITLE", 120, 30, 0xC08040 }, // bottomImage on screens 1/62/64/66 (G8:626-631), loaded by enterScreen
		{ "LOGO", 100, 40, 0xE0E0E0 }, // publisherLogo on screen 4 (G8:587-597), loaded by enterScreen
		{ "MB", 24, 12, 0xB0B0FF }, // menu bar arrows: left half at the left edge, right half at the right (BMS:1564-1575)
		{ "TB", 16, 16, 0x506070 }, // square background tile (BMS:1356-1365)
		{ "BS", 12, 84, 0xFFD040 }, // 7 square frames 12x12 stacked, frame 6 = coin (G8:178-192, G7:116-118)
		{ "BSSM", 10, 70, 0xFFE070 }, // icon strip for drawText: 7 square cells 10x10 (BMS:377-379)
		{ "PT", 32, 32, 0x805030 }, // quadrants 16x16; top-left/top-right = bottom corners (G7:67-77)
		{ "YY", 96, 64, 0x304060 }, // centred decoration behind dialogs (G7:65, G8:223)
		// frame pieces (names used by enterScreen)
		{ "BORDER", 64, 32, 0xA08050 }, // 4 stacked pieces 64x8 (BMS:1376-1390)
		{ "CORNER", 16, 16, 0xC0A060 }, // 2c x 2c, c = 8, corners in their quadrants (BMS:1392, 1411-1428)
		{ "EDGE", 24, 32, 0xB09058 }, // 4 stacked pieces 24x8 (BMS:1409-1430)
		{ "SIDE", 32, 24, 0x907040 }, // 4 pieces 8x24 side by side (EDGE.h/4 wide, EDGE.w tall) (BMS:1431-1438)
		// map (screen 62 loads, G5:625-652)
		{ "UT", 20 * 16, 16, 0x60A0C0 }, // units: 20 frames 16x16 in one row (frame = kind - 6, frame 19 = marker)
		{ "BU", 12 * 24, 24, 0xA07050 }, // buildings: 12 frames 24x24 in one row (frame = typeCode)
		{ "MAP", 352, 352, 0x4A7A3A }, // map sheet: frame 0 = whole map 352x352 (frames 1..41 defined by BorderPainter)
		{ "FL", 6 * 16, 16, 0xE04040 }, // faction flags: 6 frames 16x16 side by side (G6:271, G8:161-167)
		{ "MAPB", 32, 32, 0x2E5A2E }, // ground tile under the map, square (G6:147)
		{ "MCUR", 16, 16, 0xFFFFFF }, // map cursor (G8:197)
		// unit chooser / recruit / info (G3:490-512)
		{ "CSTL", 120, 30, 0x8080A0 }, // recruit title (screen 43)
		{ "L1", 120, 30, 0xA08080 }, // fighter chooser title (screen 42)
		{ "HIL", 40, 40, 0xFFFF80 }, // selected carousel cell, cellSize = portrait size (G4:189-190)
		{ "HIR", 40, 40, 0x80FFFF }, // frameImages[20], battle
		// battle (screen 64, G5:186-228); layout decided by the missing battle code
		{ "EX", 20, 20, 0xFF8000 },
		{ "PUP", 20, 20, 0x00C0FF },
		{ "SD1", 20, 20, 0x606060 },
		{ "D1", 20, 20, 0xC000C0 },
		{ "D2", 20, 20, 0x8000C0 },
		{ "GCUR", 20, 20, 0xFFFFFF },
		{ "FRM", 24, 24, 0x705030 },
		{ "BA1", 80, 8, 0x20C020 },
		{ "BA2", 80, 8, 0x2080FF },
		{ "BH", 80, 8, 0xFF4040 },
		// icon strips
		{ "UN", 12, 72, 0x40C0A0 }, // 6 square cells 12x12 (BMS:865, G5:215)
		{ "UNSM", 10, 60, 0x60E0C0 }, // 6 square cells 10x10 (G5:222)
		{ "R", 12, 72, 0xE0A040 }, // 6 frames 12x12 stacked, action n uses frame n - 9 (G7:119-121)
		{ "RSM", 10, 60, 0xF0C060 }, // w x 6w: 6 square frames (G6:292-294, G5:688)
		// suggested names for images drawn by the visible code but loaded by missing code (section 1.3)
		{ "DECO", 32, 32, 0x2F6F2F }, // decoSheet: 4x4 grid of 8x8 map decorations (G6:229-257)
		{ "CLAW", 8, 32, 0x8F6F4F }, // markerImage: 4 stacked frames 8x8 (G6:259-270)
		{ "CLOUD", 32, 64, 0xE8E8F0 }, // cloudImage: 4 stacked frames 32x16 (G6:442-466)
		{ "CLOUDS", 32, 64, 0x203020 }, // cloudShadowImage, the shadow of CLOUD (G6:442-455)
		{ "FLY0", 24, 16, 0xD0D0FF }, // iconImages[0] flying over menus (G6:84-90)
		{ "FLY1", 24, 16, 0xFFD0D0 }, // iconImages[1]
	};

	/** Portrait size of S0..S5 and A0..A24 (carousel cells take this size, G3:520-556). */
	static final int PORTRAIT_SIZE = 40;

	/** Dialog icons E<n> (iconFor, G7:18-58); all optional. */
	static final int[] E_IMAGE_CODES = { 1, 3, 4, 5, 6, 7, 8, 13, 17, 18, 19, 20, 22, 23, 25, 26, 27, 30,
			35, 36, 37, 38, 41, 42, 43, 44, 45, 46, 52, 54, 55, 56, 62, 64, 65, 66, 72, 74, 75, 76,
			100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 };
	static final int E_IMAGE_SIZE = 32;

	static void writeImages() throws IOException {
		for (Object[] img : IMAGES) {
			image((String) img[0], (Integer) img[1], (Integer) img[2], (Integer) img[3]);
		}
		// S0..S5: lord portraits in the faction colour
		for (int f = 0; f < FACTIONS.length; f++) {
			image("S" + f, PORTRAIT_SIZE, PORTRAIT_SIZE, FACTIONS[f][0]);
		}
		// A0..A24: unit portraits; A0..A5 (required) darker faction colours, the rest a hue sweep
		for (int id = 0; id < 25; id++) {
			int colour = id < 6 ? darker(FACTIONS[id][0]) : Color.HSBtoRGB((id - 6) / 19f, 0.45f, 0.85f);
			image("A" + id, PORTRAIT_SIZE, PORTRAIT_SIZE, colour);
		}
		// E<n>: grey-blue shades so each icon differs
		for (int i = 0; i < E_IMAGE_CODES.length; i++) {
			image("E" + E_IMAGE_CODES[i], E_IMAGE_SIZE, E_IMAGE_SIZE, Color.HSBtoRGB(i / (float) E_IMAGE_CODES.length, 0.3f, 0.7f));
		}
	}

	static int darker(int rgb) {
		return (rgb >> 1) & 0x7F7F7F;
	}

	static void image(String name, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
		}
		ImageIO.write(image, "png", new File(outDir, name + ".png"));
	}

	// ------------------------------------------------------------------------------------------
	// 6. Sounds. Music MMENU..MFIGHT (loadEffect, G5:517-524) as /NAME.mid: a format-0 Standard
	// MIDI File whose only track holds one quarter-note rest and the end-of-track event.
	// W0..W10 (G5:530-541, read whole as raw bytes, played as audio/x-wav): silent PCM WAV.
	// ------------------------------------------------------------------------------------------

	static final String[] MUSIC = { "MMENU", "MGOOD", "MNEUT", "MEVIL", "MMAP", "MGAME", "MFIGHT" };
	static final int SOUND_EFFECTS = 11;
	static final int MIDI_TICKS_PER_QUARTER = 96;
	static final int WAV_SAMPLE_RATE = 8000;
	static final int WAV_SAMPLES = 800; // 0.1 s
	static final int WAV_SILENCE = 0x80; // 8-bit PCM is unsigned, 0x80 = zero level

	static void writeSounds() throws IOException {
		for (String name : MUSIC) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("MThd");
			out.writeInt(6); // header length
			out.writeShort(0); // format 0
			out.writeShort(1); // one track
			out.writeShort(MIDI_TICKS_PER_QUARTER);
			byte[] track = { (byte) MIDI_TICKS_PER_QUARTER, (byte) 0xFF, 0x2F, 0x00 }; // delta 96, end of track
			out.writeBytes("MTrk");
			out.writeInt(track.length);
			out.write(track);
			save(name + ".mid", bytes);
		}
		for (int i = 0; i < SOUND_EFFECTS; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("RIFF");
			writeIntLE(out, 36 + WAV_SAMPLES);
			out.writeBytes("WAVE");
			out.writeBytes("fmt ");
			writeIntLE(out, 16); // fmt chunk size
			writeShortLE(out, 1); // PCM
			writeShortLE(out, 1); // mono
			writeIntLE(out, WAV_SAMPLE_RATE);
			writeIntLE(out, WAV_SAMPLE_RATE); // bytes per second
			writeShortLE(out, 1); // block align
			writeShortLE(out, 8); // bits per sample
			out.writeBytes("data");
			writeIntLE(out, WAV_SAMPLES);
			for (int s = 0; s < WAV_SAMPLES; s++) out.writeByte(WAV_SILENCE);
			save("W" + i, bytes);
		}
	}

	static void writeIntLE(DataOutputStream out, int v) throws IOException {
		out.writeByte(v);
		out.writeByte(v >> 8);
		out.writeByte(v >> 16);
		out.writeByte(v >> 24);
	}

	static void writeShortLE(DataOutputStream out, int v) throws IOException {
		out.writeByte(v);
		out.writeByte(v >> 8);
	}

	static void save(String name, ByteArrayOutputStream bytes) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(outDir, name));
		try {
			bytes.writeTo(file);
		} finally {
			file.close();
		}
	}
}
