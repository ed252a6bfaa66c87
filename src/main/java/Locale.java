/**
 * Holds the game's on-screen text as constant tables. Each table is a String array with one entry
 * per language, in the order English, German, French, Spanish, so one language index picks the
 * matching text from any table. The class is abstract and has only static fields, so its text is
 * read through the class without creating instances. Menu labels, option names, in-game menu items
 * and banners, command labels, dialog prompts and status messages each have their own tables. The
 * credits text is a two-dimensional table.
 */
public abstract class Locale {
    /**
     * Each of these arrays has four entries, with index 0 for English, 1 for German, 2 for French
     * and 3 for Spanish. Every table below keeps that order, so the same index must be used across
     * them.
     */
    public static final String[] menuStart = { "Start", "Start", "D\u00e9part", "Empezar" };
    public static final String[] menuBestTracks = { "Best Tracks", "Beste Rennstrecken", "Meilleurs circuits", "Mejores pistas" };
    public static final String[] menuWebRace = { "Web-Race", "Web-Rennen", "Course-Web", "Portal de la carrera" };
    public static final String[] menuHighscores = { "Highscores", "H\u00f6chstpunktestand", "Meilleurs scores", "Mayores puntajes" };
    public static final String[] menuOptions = { "Options", "Optionen", "Options", "Opciones" };
    public static final String[] menuHelp = { "Help", "Hilfe", "Aide", "Ayuda" };
    public static final String[] menuAbout = { "About", "\u00dcber", "Outils", "Acerca" };
    public static final String[] menuExit = { "Exit", "Beenden", "Arr\u00eat", "Salir" };

    public static final String[] menuRegister = { "Register", "Liste", "Registre", "Registrar" };
    public static final String[] menuRace = { "Race", "Rennen", "Course", "Carrera" };
    public static final String[] menuLevel = { "Level", "Ebene", "Niveau", "Nivel" };

    /**
     * Labels for the sound and vibration options, in the same four-language order.
     */
    public static final String[] optionSound = { "Sound", "Ton", "Son", "Sonido" };
    public static final String[] optionVibra = { "Vibra", "Vibration", "Vibration", "Vibrador" };

    public static final String[] inGameMenuContinue = { "Continue", "Fahren Sie fort", "Continuer", "Contin\u00FAe" };
    public static final String[] inGameMenuEndGame = { "End Game", "Spiel beenden", "Arr\u00eat du jeu", "Terminar" };
    public static final String[] inGameMenuExitGame = { "Exit Game", "Spiel verlassen", "Sortie du jeu", "Salir" };

    /**
     * Game-state banners. The English, German and French entries are all capitals while the
     * Spanish ones use mixed case, so the rendered casing differs by language.
     */
    public static final String[] inGameMessageGameOver = { "GAME OVER", "SPIEL ZU ENDE", "FIN DE PARTIE", "Juego terminado" };
    public static final String[] inGameMessageLevelCompleted = { "LEVEL COMPLETED", "EBENE BEENDET", "NIVEAU ACHEV\u00c8", "Nivel complete" };
    public static final String[] inGameMessageYouWin = { "YOU WIN", "SIE GEWINNEN", "GAGN\u00c8", "Gan\u00f3" };
    public static final String[] inGameMessageYouLost = { "YOU LOST", "SIE  HABEN VERLOREN", "PERDU", "Perdiste" };

    public static final String[] commandSelect = { "Select", "Ausw\u00e4hlen", "S\u00e9lection", "Seleccione" };
    public static final String[] commandLoad = { "Load", "Laden", "Chargement", "Cargar" };
    public static final String[] commandUpdate = { "Update", "Aktualisieren", "Mise \u00e0 jour", "Poner al d\u00eda" };
    public static final String[] commandChange = { "Change", "\u00c4ndern", "Changer", "Cambiar" };
    public static final String[] commandNext = { "Next", "N\u00e4chstes Spiel", "Suite", "Siguiente" };
    public static final String[] commandSend = { "Send", "Senden", "Envoi", "Enviar" };
    public static final String[] commandBack = { "Back", "Zur\u00fcck", "Retour", "Regresar" };
    public static final String[] commandCancel = { "Cancel", "Abbrechen", "Annuler", "Cancelar" };
    /**
     * The same word in every language, kept as a four-entry array so it can be looked up by
     * language index like the other tables.
     */
    public static final String[] commandMenu = { "Menu", "Menu", "Menu", "Menu" };

    public static final String[] dialogPlayerName = { "Player Name:", "Name des Spielers:", "Nom du joueur:", "Nombre de jugador:" };
    public static final String[] dialogYourName = { "Your Name:", "Ihr Name:", "Votre nom:", "Tu usuario:" };
    public static final String[] dialogPassword = { "Password:", "Passwort:", "Mot de passe:", "C\u00f3digo:" };

    public static final String[] messageLoading = { "Loading...", "Lade...", "Chargement...", "Cargando..." };
    public static final String[] messageConnecting = { "Connecting...", "Verbinde...", "Connexion...", "Conectando..." };
    public static final String[] messageConnectionError = { "Connection Error", "Anschluss-Fehler", "Erreur de connexion", "Errorr de conecci\u00f3n" };
    public static final String[] messageServerError = { "Server Error", "Server-Fehler", "Erreur sur serveur", "Error de servidor" };
    /**
     * This table and the next form one sentence when the first is followed by the second, so both
     * halves must be read with the same language index.
     */
    public static final String[] messageTryToUse = { "Try to use", "Anderen Benutzernamen", "Choisir", "Trata de usar otro" };
    public static final String[] messageOtherUserName = { "other user name", "verwenden", "un autre nom", "nombre de usuario" };
    /**
     * This table and messageRegistered form one phrase in the same way, and they also share one
     * language index.
     */
    public static final String[] messageTrackSuccesfully = { "Track Succesfully", "Strecke erfolgreich", "Circuit", "Pista registrada" };
    public static final String[] messageRegistered = { "Registered", "registriert", "enregistr\u00e9", "satisfactoriamente" };

    /**
     * Credits text, indexed first by language and then by line. The rows differ in length, seven
     * lines for English and German and eight for French and Spanish, so code that walks a row must
     * use that row's own length.
     */
    public static final String[][] ABOUT = { { 
            "Published by", "Acme Pocket", "Studios 2004", 
            "Developed by", "Devco for APS", 
            "Copyright 2004 APS", "www.acmepocket.example" }, 
        {
            "Herausgegeben von", "Acme Pocket", "Studios 2004", 
            "F\u00fcr APS von", "Devco entwickelt.", 
            "Copyright 2004 APS", "www.acmepocket.example" }, 
        {
            "Publi\u00e9 par", "Acme Pocket", "Studios 2004", 
            "D\u00e9velopp\u00e9 par", "Devco pour APS", 
            "Tous droits r\u00e9serv\u00e9s", "2004 APS", "www.acmepocket.example" }, 
        {
            "Publicado por", "Acme Pocket", "Studios 2004", 
            "Desarrollado por", "Devco for APS", 
            "Derechos reservados", "2004 a APS", "www.acmepocket.example" } };

    /**
     * A single English heading string rather than a four-language table like those above.
     */
    public static final String language = "Language";

    /**
     * Five choices. The first stands apart from the four language names that follow them in the
     * same order as the entries of every table above, so choice k for k of 1 or more names the
     * language at table index k-1.
     */
    public static final String[] OPTIONS_LANGUAGE = { "Automatic", "English", "German", "French", "Spanish" };

}
