// Stand-in for the host's share plugin class, which no registry serves here: its receiver stores the
// share result in the field result.
package dev.fluttercommunity.plus.share;

public class SharePlusPendingIntent {

  public static String result = "";
}
