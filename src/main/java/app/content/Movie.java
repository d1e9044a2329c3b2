package app.content;

public final class Movie extends Media {
    public Movie() {
        // This sets the fileType value that Media.toString passes to Texts.mediaTypeName.
        this.fileType = 2;
    }
}
