package sort;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.util.Comparator;

/**
 * Mode 0 orders files with CrashlyticsReportPersistence.c, and any other mode with .a. Non-File
 * arguments fail the cast.
 */
public final class FileComparator implements Comparator {
   public final int mode;

   public FileComparator(int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch(this.mode) {
      case 0:
         return CrashlyticsReportPersistence.c((File)first, (File)second);
      default:
         return CrashlyticsReportPersistence.a((File)first, (File)second);
      }
   }
}
