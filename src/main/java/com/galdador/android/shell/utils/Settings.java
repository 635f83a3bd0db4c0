/*
 * Fills caller-supplied arrays with up to four hotseat shortcut components and their icons, read
 * from a launcher favorites content provider. getAppShortcut queries the rows whose container is
 * -101 and maps each hotseat screen to a shortcut slot, skipping screen 2. It clears any slot
 * whose component no longer resolves to an activity, checked through checkShortcutAvailable. When
 * the provider gives nothing and mLoadDefaultApps is set, loadShortcutFromDefaultWorkspace parses
 * a default workspace XML from a separate package instead. getOutResources lazily caches that
 * package's Resources in static state, which getOuterId also reads.
 */
package com.galdador.android.shell.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Settings {
	private static final String TAG = "Settings";

	// Default workspace XML tags
	private static final String TAG_FAVORITES = "favorites";
	private static final String TAG_FAVORITE = "favorite";

	/**
	 * Container value marking hotseat rows, matched both in the provider query and in the XML
	 * container attribute.
	 */
	static final int CONTAINER_HOTSEAT = -101;

	// Package providing the default workspace configuration
	static boolean mLoadDefaultApps = false;
	static Resources mAcerResources = null;
	static String mAcerResPkg = "com.galdador.shell.wallpaper";

	/**
	 * Builds an explicit intent for the component and reports true only when the package manager
	 * resolves it to an activity under MATCH_DEFAULT_ONLY.
	 */
	public static boolean checkShortcutAvailable(Context context,
			ComponentName component) {
		Intent intent = new Intent();
		intent.setComponent(component);
		boolean available = true;
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null) {
			available = false;
		}
		return available;
	}

    /**
     * shortcutComponent needs at least four entries; iconBitmap may be null to skip icons. Slots
     * with no matching row keep whatever the caller had in them.
     */
    public static void getAppShortcut(Context context, ComponentName[] shortcutComponent, Bitmap[] iconBitmap) {
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.android.launcher2.settings/favorites"),
                new String[]{"intent", "screen", "icon"}, "container = ?",
                new String[]{String.valueOf(CONTAINER_HOTSEAT)}, "screen ASC");
        if (cursor == null) {
            Log.e(TAG, "cannot query app icon, package is not found?");
            if (mLoadDefaultApps)
                loadShortcutFromDefaultWorkspace(context, shortcutComponent);
            return;
        }
        if (cursor.getCount() == 0) {
            Log.d(TAG, "no app icon available");
            cursor.close();
            if (mLoadDefaultApps)
                loadShortcutFromDefaultWorkspace(context, shortcutComponent);
            return;
        }

        // maps hotseat screen to shortcut slot; screen 2 has no app slot
        int[] newIndex = {0, 1, -1, 2, 3};
        // Screen values must lie in 0..4 for the newIndex lookup. For example, screen 3 fills slot
        // 2 and screen 4 fills slot 3.
        int appNums = LiquidConstants.NUM_SHORTCUT;
        int j=0;
        cursor.moveToFirst();

        // Rows on screen 2 are skipped without counting toward j. With rows on screens 0, 1, 2, 3
        // and 4, five rows are read and slots 0 through 3 are filled.
        while (j != appNums) {
            int columnIndex = cursor.getColumnIndexOrThrow("screen");
            int index = cursor.getInt(columnIndex);
            if (index == 2) {
                if (!cursor.moveToNext()) {
                    break;
                }
                continue;
            } else {
                columnIndex = cursor.getColumnIndexOrThrow("icon");
                // An icon is stored before the intent is checked; the availability check below may
                // null it again.
                if ((cursor.getBlob(columnIndex) != null) && (iconBitmap != null)) {
                        byte[] blob = cursor.getBlob(columnIndex);
                        Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        iconBitmap[newIndex[index]] = bmp;
                }
            }

            columnIndex = cursor.getColumnIndexOrThrow("intent");
            // A row with no intent leaves its component slot unchanged but still counts toward j.
            if (cursor.getString(columnIndex) != null) {
                Intent intent = null;
                try {
                    // An unparseable URI leaves intent null, so the component stays null for the
                    // availability check.
                    intent = Intent.parseUri(cursor.getString(columnIndex), 0);
                } catch (URISyntaxException e) {
                }
                ComponentName component = (intent == null) ? null : intent
                        .getComponent();
                // Components that no longer resolve are stored as null with no icon, which clears the slot.
                if (!checkShortcutAvailable(context, component)) {
                    component = null;
                    if (iconBitmap != null)
                        iconBitmap[newIndex[index]] = null;
                }
                shortcutComponent[newIndex[index]] = component;
                L.d(TAG," component = "+component);
            } else {
                L.d(TAG," component = null");
            }
            j++;

            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.close();
    }

	public static void loadShortcutFromDefaultWorkspace(Context context,
			ComponentName[] shortcutComponent) {

        // If the workspace package is absent, getOutResources returns null and the getXml call
        // below throws, which the RuntimeException catch logs.
        int acerXmlId = getOuterId(context, "default_workspace",
                "xml");
		XmlResourceParser parser = null;
		try {
            parser = getOutResources(context).getXml(acerXmlId);
			AttributeSet attrs = Xml.asAttributeSet(parser);
			final int depth;

			beginDocument(parser, TAG_FAVORITES);
			depth = parser.getDepth();

			int type;
			// Attribute ids are looked up in the other package, so positions matter. Index 0 is
			// className, 1 packageName, 2 container and 3 screen, and the TypedArray reads below
			// use these same positions.
			int[] cusIndexArray = new int[11];
			int[] newIndex = {0, 1, -1, 2, 3};
            // Throws NameNotFoundException if the package is not installed, which ends the parse
            // in the first catch.
            Context acerContext = context.createPackageContext(
                    mAcerResPkg,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            Resources acerResource = acerContext.getResources();
            cusIndexArray[0] = acerResource.getIdentifier("className", "attr",
                    mAcerResPkg);
            cusIndexArray[1] = acerResource.getIdentifier("packageName",
                    "attr", mAcerResPkg);
            cusIndexArray[2] = acerResource.getIdentifier("container", "attr",
                    mAcerResPkg);
            cusIndexArray[3] = acerResource.getIdentifier("screen", "attr",
                    mAcerResPkg);
            cusIndexArray[4] = acerResource.getIdentifier("x", "attr",
                    mAcerResPkg);
            cusIndexArray[5] = acerResource.getIdentifier("y", "attr",
                    mAcerResPkg);
            cusIndexArray[6] = acerResource.getIdentifier("spanX", "attr",
                    mAcerResPkg);
            cusIndexArray[7] = acerResource.getIdentifier("spanY", "attr",
                    mAcerResPkg);
            cusIndexArray[8] = acerResource.getIdentifier("icon", "attr",
                    mAcerResPkg);
            cusIndexArray[9] = acerResource.getIdentifier("title", "attr",
                    mAcerResPkg);
            cusIndexArray[10] = acerResource.getIdentifier("uri", "attr",
                    mAcerResPkg);

			// Stops at the end tag that closes the favorites element, found when depth returns to
			// its level, or at end of document.
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser
					.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

				if (type != XmlPullParser.START_TAG) {
					continue;
				}

				TypedArray array = context.obtainStyledAttributes(attrs,
						cusIndexArray);
				String name = parser.getName();
				if (name.equals(TAG_FAVORITE)) {
					// The container value is read as a string and parsed; a non-numeric value
					// throws NumberFormatException and ends the whole parse through the
					// RuntimeException catch.
					if (array.hasValue(2)
							&& Long.valueOf(array.getString(2)) == CONTAINER_HOTSEAT) {
						String screen = array.getString(3);
						String packageName = array.getString(1);
						String className = array.getString(0);
						// The screen must be 0, 1, 3 or 4. Screen 2 maps to -1, and any other
						// value falls outside newIndex, so either throws and ends the parse.
						shortcutComponent[newIndex[Integer.parseInt(screen)]] = new ComponentName(
								packageName, className);
					}
				}
				// Recycled for each start tag, because a new TypedArray is obtained per element.
				array.recycle();
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Got exception parsing favorites.", e);
		} catch (XmlPullParserException e) {
			Log.w(TAG, "Got exception parsing favorites.", e);
		} catch (IOException e) {
			Log.w(TAG, "Got exception parsing favorites.", e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Got exception parsing favorites.", e);
		} finally {
			// The parser is closed on every path, including after a caught exception.
			if (parser != null)
				parser.close();
		}
	}

    /**
     * Caches on first success. If the package is missing, the cache stays null and each later call
     * retries the lookup.
     */
    static Resources getOutResources(Context context) {
        if (mAcerResources == null) {
            try {
                mAcerResources = context.getPackageManager()
                        .getResourcesForApplication(mAcerResPkg);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mAcerResources;
    }

    /**
     * Returns 0 when mAcerResPkg is not installed or has no resource of that name and type.
     */
    static int getOuterId(Context context, String resName, String resType) {
        final Resources acerResources = getOutResources(context);
        return acerResources == null ? 0
                : acerResources.getIdentifier(resName, resType, mAcerResPkg);
    }

	/**
	 * Advances to the first start tag and leaves the parser positioned on it, so the caller's
	 * getDepth gives that element's depth. Throws if there is no start tag or its name differs
	 * from firstElementName.
	 */
	private static final void beginDocument(XmlPullParser parser,
			String firstElementName) throws XmlPullParserException,
			IOException {
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
		}

		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}

		if (!parser.getName().equals(firstElementName)) {
			throw new XmlPullParserException("Unexpected start tag: found "
					+ parser.getName() + ", expected " + firstElementName);
		}
	}
}
