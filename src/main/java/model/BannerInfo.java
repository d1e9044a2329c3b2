package model;

/**
 * One episode as TvdbClient.fetchEpisodeInfo reads it: the episode image and its series id.
 */
public final class BannerInfo {
   public String bannerUrl;
   public String seriesId;
}
