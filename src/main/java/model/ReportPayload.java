package model;

import metadata.ExtraInfo;

public final class ReportPayload implements ExtraInfo {
   public int runtime;
   public boolean ended = false;
   public String id;
   public String actors;
   public String imdbId;
   public String genres;
   public String name;
   public String bannerUrl;
   public String firstAired;
   public double imdbRating;
   public String backdropUrl;
   public String posterUrl;
   public String overview;

   public ReportPayload() {
   }

   /**
    * Copies only id, name, bannerUrl, overview, firstAired and imdbId. Runtime, ended, imdbRating,
    * actors, genres, posterUrl and backdropUrl keep their defaults.
    */
   public ReportPayload(ReportPayload other) {
      this.id = other.id;
      this.name = other.name;
      this.bannerUrl = other.bannerUrl;
      this.overview = other.overview;
      this.firstAired = other.firstAired;
      this.imdbId = other.imdbId;
   }
}
