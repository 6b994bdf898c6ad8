/*
 * onCreate fills the UriMatcher with four routes, and each call then maps a URI to one of their
 * codes. query builds a fresh MatrixCursor from StickerBook on every call, and openAssetFile
 * resolves a file name inside a pack to a file on disk. getType reports a MIME type per route, and
 * insert, delete and update always throw.
 */
package com.minerex.stickerapp.wa_content_api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.minerex.stickerapp.BuildConfig;
import com.minerex.stickerapp.utils.StickerBook;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

/**
 * Serves StickerBook's packs to WhatsApp by its sticker-provider contract: content://AUTHORITY/
 * metadata, metadata/<id>, stickers/<id> and stickers_asset/<id>/<file name>.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * Every route and MIME type below is built on this authority.
     */
    private static final String AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY2;

    /**
     * The codes only need to differ from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * Each row array in packsCursor fills these columns by position, so adding a column means
     * adding a value at the same index there.
     */
    private static final String[] PACK_COLUMNS = {
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
            "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
    /**
     * Every sticker row gets an empty string in the emoji column.
     */
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "metadata", METADATA_CODE);
        // The star matches exactly one segment, so "metadata" alone goes to METADATA_CODE and
        // "metadata/<id>" comes here.
        matcher.addURI(AUTHORITY, "metadata/*", METADATA_CODE_FOR_SINGLE_PACK);
        matcher.addURI(AUTHORITY, "stickers/*", STICKERS_CODE);
        // The two stars are the pack id and the file name, which openAssetFile reads as path
        // segments 1 and 2.
        matcher.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET_CODE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                return packsCursor(uri, StickerBook.getAllStickerPacks());
            case METADATA_CODE_FOR_SINGLE_PACK:
                // An unknown id yields an empty cursor rather than an error.
                StickerPack pack = StickerBook.getStickerPackById(uri.getLastPathSegment());
                return packsCursor(uri, pack == null ? Collections.emptyList() : Collections.singletonList(pack));
            case STICKERS_CODE:
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                StickerPack stickerPack = StickerBook.getStickerPackById(uri.getLastPathSegment());
                if (stickerPack != null) {
                    for (Sticker sticker : stickerPack.getStickers()) {
                        // The id written here is what openAssetFile later parses back with
                        // getStickerById.
                        cursor.addRow(new Object[]{sticker.imageFileName, ""});
                    }
                }
                // Registers the cursor for change notifications on this uri.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                // stickers_asset URIs also end up here, because their files are served only
                // through openAssetFile.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor packsCursor(Uri uri, List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPack pack : packs) {
            // The last two columns, will-not-cache and animated, are written as 0 for every pack.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    pack.androidPlayStoreLink, pack.appStoreLink, pack.publisherEmail, pack.publisherWebsite,
                    pack.privacyPolicyWebsite, pack.licenseAgreementWebsite, pack.imageDataVersion, 0, 0});
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The tray's name (trayImageFile) opens trayImageUri's file; any other name is a sticker's id.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A matched URI always has three segments, so the indexing below cannot go out of range.
        if (matcher.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        StickerPack pack = StickerBook.getStickerPackById(segments.get(1));
        String fileName = segments.get(2);
        if (pack == null) {
            throw new FileNotFoundException("No sticker pack " + segments.get(1));
        }
        Uri fileUri = null;
        // The tray name is checked first. If the tray file were named with digits only, it would
        // still resolve to the tray.
        if (fileName.equals(pack.trayImageFile)) {
            fileUri = pack.getTrayImageUri();
        } else if (fileName.matches("\\d+")) {
            Sticker sticker = pack.getStickerById(Integer.parseInt(fileName));
            fileUri = sticker == null ? null : sticker.uri;
        }
        // Only the uri's path is used and its scheme is ignored, so a uri without a path counts as
        // missing.
        if (fileUri == null || fileUri.getPath() == null) {
            throw new FileNotFoundException("No file " + fileName + " in sticker pack " + pack.identifier);
        }
        // The file opens read-only, whatever mode the caller asked for.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(fileUri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        // With an offset of 0 and an unknown length, the reader gets the file from its start to
        // its end.
        return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET_CODE:
                // Every asset, including the tray image, is reported as WebP.
                return "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
