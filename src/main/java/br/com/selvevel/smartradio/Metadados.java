package br.com.selvevel.smartradio;

/**
 * What is on air now, as the station's metadata URL last told it. Fields are never null.
 */
public class Metadados {

    public static String musica = "";
    public static String artista = "";
    public static String locutor = "";
    public static String programa = "";
    public static String proximoPrograma = "";
    public static String urlFoto = "";
    public static String urlAlbum = "";

    /**
     * True unless both the song and its artist are known.
     */
    public static boolean noSongInfo() {
        return musica.isEmpty() || artista.isEmpty();
    }

    public static void emptyFields() {
        musica = "";
        artista = "";
        locutor = "";
        programa = "";
        proximoPrograma = "";
        urlFoto = "";
        urlAlbum = "";
    }
}
