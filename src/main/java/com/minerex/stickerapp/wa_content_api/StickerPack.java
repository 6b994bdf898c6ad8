/*
 * Holds one sticker pack's details and its stickers, and passes them between Android components as
 * a Parcel. Stickers are appended through addSticker, which tags each with a running counter;
 * getStickerById later finds a sticker by that tag. writeToParcel and the Parcel constructor must
 * handle fields in the same order. getStickers removes duplicates from the list in place before
 * returning it.
 */
package com.minerex.stickerapp.wa_content_api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.minerex.stickerapp.utils.extensions.ExtensionsKt;

import java.util.ArrayList;
import java.util.List;

public class StickerPack implements Parcelable {
    public String identifier;
    public String name;
    public String publisher;
    public String language;

    final String publisherEmail = "";
    final String publisherWebsite = "";
    final String privacyPolicyWebsite = "";
    final String licenseAgreementWebsite = "";
    public String trayImageFile;
    boolean whitelisted;
    Uri trayImageUri;
    String appStoreLink;
    public String imageDataVersion = "1";
    boolean remove;
    String androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.minerex.stickerapp";
    private List<Sticker> stickers;
    private long totalSize;
    /**
     * Next tag for addSticker; it starts at 0 and only grows, and blankStickerPack does not reset
     * it.
     */
    private int stickersAddedIndex = 0;
    int stickerCount;
    int isDownloaded;

    public StickerPack(String identifier, String name, String publisher, Uri trayImageUri) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = "trayimage";
        this.trayImageUri = trayImageUri;
        stickers = new ArrayList<>();
        isDownloaded = 0;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. The trayImageUri, remove,
     * stickerCount and stickersAddedIndex fields are not carried, and isDownloaded is left at 0.
     */
    protected StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        language = in.readString();
        trayImageFile = in.readString();
        whitelisted = in.readByte() != 0;
        // skip the publisher email, publisher website, privacy policy and license agreement entries
        in.readString();
        in.readString();
        in.readString();
        in.readString();
        appStoreLink = in.readString();
        // Rebuilds the sticker list with Sticker.CREATOR, matching the writeTypedList call on the
        // writing side.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        totalSize = in.readLong();
        androidPlayStoreLink = in.readString();
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    public String getIdentifier() {
        return identifier;
    }


    public String getName() {
        return name;
    }

    public int getCount() {
        return stickers.size();
    }

    public Sticker getSticker(int position) {
        return stickers.get(position);
    }

    /**
     * Compares imageFileName with the decimal form of id and returns the first match, or null if
     * none matches. For example, id 2 matches the third sticker added, whose tag is "2".
     */
    public Sticker getStickerById(int id) {
        for (Sticker s : stickers) {
            if (s.imageFileName.equals(String.valueOf(id))) {//imageFileName is the id here
                return s;
            }
        }
        return null;
    }


    public int getStickerCount() {
        return stickerCount;
    }

    public boolean getIsWhitelisted() {
        return whitelisted;
    }

    public Uri getTrayImageUri() {
        return trayImageUri;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public List<Sticker> getStickers() {
        // The unique stickers replace the field's contents, so getCount and getSticker positions
        // then follow the reduced list.
        List<Sticker> stickersFiltered = ExtensionsKt.removeDuplicates(stickers);//without any duplicates
        stickers.clear();
        stickers.addAll(stickersFiltered);
        return stickersFiltered;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public void setTrayImageUri(Uri trayImageUri) {
        this.trayImageUri = trayImageUri;
    }

    public void setStickerLanguage(String language) {
        this.language = language;
    }

    /**
     * Tags the sticker with the counter's current value before incrementing. For example, after
     * three adds (tags "0", "1", "2"), a blank and one more add, the new sticker is tagged "3".
     */
    public void addSticker(Uri sticker) {
        String index = String.valueOf(stickersAddedIndex);
        stickers.add(new Sticker(index, sticker));
        stickersAddedIndex++;
    }

    /**
     * Drops all stickers without touching the tag counter, so numbering continues and earlier tags
     * are not reused.
     */
    public void blankStickerPack() {
        stickers = new ArrayList<>();
    }

    public String getLanguage() {
        return language;
    }

    public boolean isRemove() {
        return remove;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(identifier);
        parcel.writeString(name);
        parcel.writeString(publisher);
        parcel.writeString(language);
        parcel.writeString(trayImageFile);
        // The boolean is stored as a byte of 1 or 0, and the reader treats any non-zero byte as
        // true.
        parcel.writeByte((byte) (whitelisted ? 1 : 0));

        // These four values are always empty here and are skipped when the Parcel is read.
        parcel.writeString(publisherEmail);
        parcel.writeString(publisherWebsite);
        parcel.writeString(privacyPolicyWebsite);
        parcel.writeString(licenseAgreementWebsite);
        parcel.writeString(appStoreLink);
        parcel.writeTypedList(stickers);
        parcel.writeLong(totalSize);
        parcel.writeString(androidPlayStoreLink);
    }
}
