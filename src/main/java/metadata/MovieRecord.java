/*
 * Movie metadata stored as a clip's extraInfo and kept in the movies table by MetadataStore.
 */
package metadata;

public final class MovieRecord implements ExtraInfo {
  public String tmdbId;
  public String imdbId;
  public String actors;
  public String directors;
  public String tagline;
  public double imdbRating;
  public String coverUrl;
  public String backdropUrl;
  public String trailerUrl;
}
