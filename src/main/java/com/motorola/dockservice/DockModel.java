/*
 * Stores, for each dock id, a "target" made of actions, each pairing an Intent with a flag saying
 * whether it starts an activity, a service or a broadcast, as one string row in a name/value
 * content provider table. targetToString turns a Target into "target=" followed by comma-separated
 * Base64 chunks, and stringToTarget reverses that format. getTarget reads the row through
 * NameValueTable.getString and parses it. setTarget serializes, writes through putString either
 * directly or through an AsyncQueryHandler, and then calls DockService.ensureService. Target and
 * Action define value equality, so targets holding the same actions in any order compare equal.
 */
package com.motorola.dockservice;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * The data model constants for dock service.
 */
public final class DockModel {

  /*
   * Single string for table quick access
   */
  public static class NameValueTable implements BaseColumns {
    /**
     * Column names of the name/value table; the selection string "name=?" in getString spells out
     * the same name as NAME.
     */
    public static final String NAME = "name";
    public static final String VALUE = "value";
  
    /**
     * Reads a string out of a table.
     *
     * @param resolver to access the database with
     * @param url indicates which database table to access
     * @param name which row to read
     * @return the corresponding string value. Null if the string wasn't found.
     */
    static String getString(ContentResolver resolver, Uri url, String name) {
      Cursor c = null;
      String ret = null;
      // Relaxes the caller's StrictMode policy to permit disk writes during the query, and puts
      // the saved policy back once the query is done.
      StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();
      StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder(oldThreadPolicy).permitDiskWrites().build();
      StrictMode.setThreadPolicy(threadPolicy);
      try {
        // Only the value column is read, and only the first matching row, so if a name appears
        // more than once the result is whichever row the provider returns first.
        c = resolver.query(url, new String[] { VALUE }, "name=?", new String[] { name }, null);
        if (c != null) {
          if (c.moveToNext()) {
            ret = c.getString(0);
          }
        }
        else {
          // A null cursor is logged and returns null, just as a missing row does.
          Log.w("DockModel", "getString: can't get key " + name + " from " + url);
        }
      } 
      catch(Exception e) {
        // Any failure also yields null, so callers cannot tell a failed read from an absent key.
        Log.e("DockModel", "getString: failed to get string due to " + e);
        ret = null;
      }
      finally {
        if (c != null) c.close();
      }
      StrictMode.setThreadPolicy(oldThreadPolicy);
      return ret;
    }

    /**
     * Writes a string to a database table.
     *
     * @param resolver to access the database with
     * @param url indicates which database table to access
     * @param name to store
     * @param value the new value for the row
     * @return true if successful
     */
    static boolean putString(ContentResolver resolver, Uri url, String name, String value, AsyncQueryHandler h) {
      try {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        
        // With no handler the insert runs synchronously on the caller's thread; with one it is
        // queued with token 0 and no cookie, so true means only that the request was issued.
        if (h == null) {
          resolver.insert(url, values);
        }
        else {
          h.startInsert(0, null, url, values);
        }
        return true;
      }
      catch (Exception e) {
        Log.w("DockModel", "putString: can't set key " + name + " in " + url, e);
        return false;
      }
    }

  }
  
  /*
   * Combine Action & Intent for details
   */
  public final static class DockTarget extends NameValueTable {
    /**
     * Table whose rows map a dock id (the name column) to a serialized target string (the value
     * column).
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.motorola.dockservice.model/docktarget");
    
    public final static class Target {
      /**
       * Ordered action list; it may hold null entries, which isTargetEmpty, targetToString and the
       * equality checks tolerate.
       */
      public final ArrayList<Action> mActions = new ArrayList<DockTarget.Action>();
      
      public boolean equals(Object o) {
        boolean equal = true;
        if (!(o == this)) {//do real compare if 'o' is not 'this'
          equal = false;
          if (o instanceof Target) {//same types
            Target t = (Target)o;
            // Compares size plus containment both ways, so order is ignored: [A,B] equals [B,A].
            // Counts are not compared, so [A,A,B] also equals [A,B,B].
            equal = ((mActions.size() == t.mActions.size())
                    && mActions.containsAll(t.mActions)
                    && t.mActions.containsAll(mActions));//same action count && same actions
          }
        }
        return equal;
      }

      public int hashCode() {
        // The distinct actions, in any order, as equals compares them.
        return new HashSet<Action>(mActions).hashCode();
      }
    }
    
    public final static class Action {
      /**
       * Flags are tested service first, so an action with both flags set is serialized as a
       * service; both false means activity.
       */
      public Intent mIntent;
      public boolean mIsService;
      public boolean mIsBroadcast;

      public boolean equals(Object o) {
        boolean equal = true;
        if (!(o == this)) {//do real compare if 'o' is not 'this'
          equal = false;
          if (o instanceof Action) {//same types
            Action t = (Action)o;
            // Intents match by filterEquals, which ignores extras; two null intents are also
            // equal.
            equal = (mIsService == t.mIsService)//same "is service or not" && same "is broadcast or not" && same "intent"
                    && (mIsBroadcast == t.mIsBroadcast)
                    && ((mIntent == t.mIntent) || ((mIntent != null) && mIntent.filterEquals(t.mIntent)));
          }
        }
        return equal;
      }
      
      /**
       * Sums the two flag hashes and the intent's filterHashCode, matching equals: actions that
       * differ only in extras hash alike.
       */
      public int hashCode() {
        int code = 0;
        code += mIsService ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
        code += mIsBroadcast ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
        if (mIntent != null) {
          code += mIntent.filterHashCode();
        }
        return code;
      }
    }

    /**
     * True for a null target, an empty list, or a list holding only null entries.
     */
    public static boolean isTargetEmpty(Target t) {
      if (t != null) {
        for (Action a : t.mActions) {
          if (a != null) {
            return false;
          }
        }
      }
      return true;
    }
    
    public static String targetToString(Target t) {
      // A null target becomes "", which stringToTarget turns back into null rather than an empty
      // Target.
      StringBuilder s = new StringBuilder("");
      if (t != null) {
        s.append("target=");
        Action a = null;
        String pre = null;
        // Each non-null action becomes a prefix plus intent.toUri(0), Base64 encoded, with a comma
        // after every chunk. For example, one service action gives "target=" + Base64("service=" +
        // uri) + ",". Base64 output contains no commas, so commas inside the URI cannot break the
        // split on read.
        for (int i = 0, c = t.mActions.size(); i < c; i++) {
          a = t.mActions.get(i);
          if (a != null) {
            pre = "activity=";
            if (a.mIsService) {
              pre = "service=";
            }
            else if (a.mIsBroadcast) {
              pre = "broadcast=";
            }
            if (a.mIntent != null) {
              pre += a.mIntent.toUri(0);
            }
            String r = null;
            try {
              // getBytes and the matching new String in stringToTarget both use the platform
              // default charset. A chunk that fails to encode is dropped silently.
              r = Base64.encodeToString(pre.getBytes(), Base64.DEFAULT);
            }
            catch (Exception e) {
              r = null;
            }
            if (r != null) s.append(r).append(",");//comma-separated
          }
        }
      }
      return s.toString();
    }
    
    public static Target stringToTarget(String s) {
      Target t = null;
      // Null, empty, or text without the "target=" prefix returns null, while "target=" alone
      // returns an empty Target.
      if(!TextUtils.isEmpty(s) && s.startsWith("target=")) {
        t = new Target();
        String rest = s.substring("target=".length());
        // split drops trailing empty strings, so the trailing comma written by targetToString adds
        // no extra element.
        String[] mixed = rest != null ? rest.split(",") : null;//comma-separated
        String pre = null;
        Action a = null;
        Intent intent = null;
        if (mixed != null) {
          for (int i = 0; i < mixed.length; i++) {
            s = mixed[i];
            if (!TextUtils.isEmpty(s)) {
              try {
                // A chunk that is not valid Base64 is skipped silently.
                pre = new String(Base64.decode(s, Base64.DEFAULT));
              }
              catch (Exception e) {
                pre = null;
              }
              if (!TextUtils.isEmpty(pre)) {
                a = null;
                intent = null;
                // An unknown prefix adds no action. A known one adds the action before its intent
                // is parsed, so a URI that fails to parse still leaves an action with a null
                // intent.
                if (pre.startsWith("activity=")) {
                  a = new Action();
                  t.mActions.add(a);
                  s = pre.substring("activity=".length());
                }
                else if (pre.startsWith("service=")) {
                  a = new Action();
                  a.mIsService = true;
                  t.mActions.add(a);
                  s = pre.substring("service=".length());
                }
                else if (pre.startsWith("broadcast=")) {
                  a = new Action();
                  a.mIsBroadcast = true;
                  t.mActions.add(a);
                  s = pre.substring("broadcast=".length());
                }
                if (a != null) {
                  try {
                    // An empty remainder means the action was written with a null intent, so it is
                    // restored as null.
                    intent = !TextUtils.isEmpty(s) ? Intent.parseUri(s, 0) : null;
                  }
                  catch (Exception e) {
                    intent = null;
                  }
                  a.mIntent = intent;
                }
              }
            }
          }
        }
      }
      return t;
    }

    /**
     * Returns null when the context or dockId is null, or when no row or no valid target is
     * stored.
     */
    public static Target getTarget(Context c, String dockId) {
      Target t = null;
      if (c != null && dockId != null) {
        String s = NameValueTable.getString(c.getContentResolver(), DockTarget.CONTENT_URI, dockId);
        t = stringToTarget(s);
      }
      return t;
    }
    
    /**
     * A null target is stored as "", which later reads back as null.
     */
    public static void setTarget(Context c, String dockId, Target t, AsyncQueryHandler h) {
      if (c != null && dockId != null) {
        String s = targetToString(t);
        NameValueTable.putString(c.getContentResolver(), DockTarget.CONTENT_URI, dockId, s, h);
        // Runs after the write is issued, even when the insert was only queued or putString
        // returned false.
        DockService.ensureService(c, null);
      }
    }
    
  }
  
}
