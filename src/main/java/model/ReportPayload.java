package model;

import metadata.ExtraInfo;

public final class ReportPayload implements ExtraInfo {
   public int count;
   public boolean enabled = false;
   public String id;
   public String imageUrl;
   public String label;
   public String linkUrl;
   public String name;
   public String description;
   public String path;
   public double ratio;
   public String subtitle;
   public String title;
   public String url;

   public ReportPayload() {
   }

   /**
    * Copies only id, name, description, url, path and label. Count, enabled, ratio, imageUrl,
    * linkUrl, title and subtitle keep their defaults.
    */
   public ReportPayload(ReportPayload other) {
      this.id = other.id;
      this.name = other.name;
      this.description = other.description;
      this.url = other.url;
      this.path = other.path;
      this.label = other.label;
   }
}
