/*
 * Episode metadata from the episodes table, plus series artwork added by MetadataStore.
 */
package metadata;

public final class EpisodeRecord implements ExtraInfo {
  public String episodeId;
  public String thumbnailUrl;
  public String backdropUrl;
  public String coverUrl;
  public String seriesId;

  public boolean artworkFetched = false;
}
