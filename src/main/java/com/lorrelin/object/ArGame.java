/*
 * Holds one guide's listing data as public fields, plus two ad lists built from JSON strings and
 * optional spot-preview data. The main constructor copies its arguments and normalizes the date
 * and city names. It then parses the cover and preview ad JSON into AdObject lists, sorting only
 * the preview list by descending priority. The ...ListToJson methods write those lists back with
 * the same keys, so a list stored as a string can be rebuilt through the constructor. The other
 * constructors set only an id with a user, or only a native ad, leaving the rest at defaults.
 */
package com.lorrelin.object;

import android.graphics.Bitmap;

import com.google.android.gms.ads.nativead.NativeAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArGame implements Serializable {

    public int id;
    public Bitmap image;
    public String name;
    public String description;
    public String url;
    public String displayImgUrl;
    public String author;
    public String urlSmall;
    public String urlMedium;
    public double stars;
    public int version;
    public int zipVersion;
    public int popVersion;
    public int viewTimes;
    public int gradeTimes;
    public int privacy;
    public long price = 0;
    public int hasMerch = 0;
    public int hasPurchased = 0;
    public String city;
    public String cityEng;
    public String cityJp;
    public int type;
    public boolean hasSound;
    public String guideZipUrl;
    public String guidePopUrl;
    public int isIndoor;

    /**
     * Each ad list is null when no JSON was given or the array held no entries. After a parse
     * error, a list keeps the entries read before the failing element.
     */
    public ArrayList<AdObject> adPreviewList;
    public ArrayList<AdObject> adCoverList;
    public String mode;
    public double guideLat;
    public double guideLng;
    public String zipSize;
    public String estimateHour;
    public String estimateMinute;
    public UserObject userObj;
    public int puzzleDifficulty;

    public String[] relationGuideArray;

    public String qrCode;
    public int hasTicket = 0;
    public String date;

    public int language;
    public String guideSurveys;
    public String guideReservation;
    public ArrayList<ScheduleObject> scheduleList;

    public int favorite = 0;
    public int favoriteCount = 0;
    public int distance = 0;

    public int noAd = 0;
    public String[] hashTags;
    public String functionLink;
    public int recommendLabel = 0;
    public String priceDisplay;

    /**
     * Becomes true only in setSpotPreview. The main constructor sets it false again, and the sp
     * fields stay null until then.
     */
    public boolean hasSpotPreview = false;
    public String spIntro;
    public String spName;
    public String spVideo;
    public String spVideoPreview;
    public String spVoice;
    public String[] spImages;

    public NativeAd nativeAd;

    /**
     * Sets only id and a UserObject built from puid widened to long; name, date, city and the ad
     * lists stay null.
     */
    public ArGame(int id, int puid) {
        this.id = id;
        this.userObj = new UserObject((long)puid);
    }

    public ArGame(int id, Bitmap image, String name, String description, String url, double stars, int type, int grade_times, String display_img_url, String author, String date, String city,
                  String cityEng, String cityJp, int version, int zip_version, int pop_version, int view_times, String url_small, String url_medium, int privacy, long price, boolean hasSound,
                  UserObject userObj, String[] relation_guide_array, int isIndoor, String adPreview, String adCover, String guideZipUrl, String guidePopUrl, String mode, double guideLat,
                  double guideLng, String zipSize, String estimateHour, String estimateMinute, int puzzleDifficulty) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.description = description;
        this.url = url;
        this.urlSmall = url_small;
        this.urlMedium = url_medium;
        this.stars = stars;
        this.type = type;
        this.gradeTimes = grade_times;
        this.displayImgUrl = display_img_url;
        this.author = author;
        this.version = version;
        this.zipVersion = zip_version;
        this.popVersion = pop_version;
        this.viewTimes = view_times;
        this.privacy = privacy;
        this.price = price;
        this.hasSound = hasSound;
        this.userObj = userObj;
        this.relationGuideArray = relation_guide_array;
        this.isIndoor = isIndoor;

        // Cover ads are parsed before preview ads. Each parse replaces its own list, and a null
        // string leaves that list null.
        if (adCover != null) {
            parseCoverAdJsonToList(adCover);
        }
        if (adPreview != null) {
            parsePreviewAdJsonToList(adPreview);
        }

        // Keeps the text before the first space only when the value contains a hyphen; for
        // example, "a-b c" becomes "a-b". A value without a hyphen, or null, becomes the
        // placeholder "no date".
        if(date != null) {
            if(date.contains("-")) {
                this.date = date.split(" ")[0];
            }
            else {
                this.date = "no date";
            }
        }
        else {
            this.date = "no date";
        }
        // Null city names become "", so city, cityEng and cityJp are never null after this
        // constructor.
        if(city != null) {
            this.city = city;
        }
        else {
            this.city = "";
        }

        if(cityEng != null) {
            this.cityEng = cityEng;
        }
        else {
            this.cityEng = "";
        }
        if(cityJp != null) {
            this.cityJp = cityJp;
        }
        else {
            this.cityJp = "";
        }
        // This tests the raw cityJp parameter and copies this.cityEng, which the branch above
        // already set to "" when cityEng was null.
        if (cityJp == null || cityJp.equals("")) {
            this.cityJp = this.cityEng;
        }

        this.hasMerch = 0;

        this.guideZipUrl = guideZipUrl;
        this.guidePopUrl = guidePopUrl;
        this.mode = mode;
        this.guideLat = guideLat;
        this.guideLng = guideLng;
        this.zipSize = zipSize;
        this.estimateHour = estimateHour;
        this.estimateMinute = estimateMinute;
        this.puzzleDifficulty = puzzleDifficulty;

        this.hasSpotPreview = false;
    }

    /**
     * Wraps a native ad only: id is 0, all other reference fields are null, and primitive fields
     * keep their declared defaults.
     */
    public ArGame(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setHasPurchased(int hasPurchased) {
        this.hasPurchased = hasPurchased;
    }

    public void setHasMerch(int id) {
        this.hasMerch = id;
    }

    /**
     * Builds adCoverList from a JSON array whose objects each need ad_id, ad_name, ad_description,
     * ad_image, ad_url, ad_location, ad_location_priority and guide_id. A missing or mistyped key
     * throws and ends the parse with false; otherwise the result is true. An empty array leaves
     * the list null. Unlike the preview list, entries keep their array order.
     */
    private boolean parseCoverAdJsonToList(String json) {
        adCoverList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("ad_id");
                String name = jsonObject.getString("ad_name");
                String description = jsonObject.getString("ad_description");
                String imageUrl = jsonObject.getString("ad_image");
                String link = jsonObject.getString("ad_url");
                int location = jsonObject.getInt("ad_location");
                int priority = jsonObject.getInt("ad_location_priority");
                int guideId = jsonObject.getInt("guide_id");
                AdObject obj = new AdObject(id, name, description, imageUrl, link, location, priority, guideId);
                adCoverList.add(obj);
            }
        }
        catch (JSONException je) {
            return false;
        }
        if (adCoverList.size() == 0) {
            adCoverList = null;
        }
        return true;
    }

    /**
     * Returns null when there is no list or a put fails; otherwise it returns a JSON array string
     * with the keys that parseCoverAdJsonToList reads. imageUri is not written, and parsing
     * derives it again from guide_id and ad_id.
     */
    public String parseCoverAdListToJson() {
        if (adCoverList == null) {
            return null;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();
            for (int i=0; i<adCoverList.size(); i++) {
                JSONObject json = new JSONObject();
                json.put("ad_id", adCoverList.get(i).getId());
                json.put("ad_name", adCoverList.get(i).getName());
                json.put("ad_description", adCoverList.get(i).getDescription());
                json.put("ad_image", adCoverList.get(i).getImageUrl());
                json.put("ad_url", adCoverList.get(i).getLink());
                json.put("ad_location", adCoverList.get(i).getLocation());
                json.put("ad_location_priority", adCoverList.get(i).getPriority());
                json.put("guide_id", adCoverList.get(i).getGuideId());
                jsonArray.put(json);
            }
        }
        catch (JSONException je) {
            return null;
        }
        return jsonArray.toString();
    }

    /**
     * Sorts the given list in place by priority, highest first, and returns the same list; null
     * gives null. Example: priorities 1, 5, 3 come out as 5, 3, 1. Collections.sort is stable, so
     * equal priorities keep their parse order.
     */
    private ArrayList<AdObject> sortAdList(ArrayList adList) {
        if (adList == null) {
            return null;
        }
        Collections.sort(adList, new Comparator<AdObject>() {
            @Override
            public int compare(AdObject obj1, AdObject obj2) {
                // Comparing obj2 to obj1 reverses the natural order, which makes the sort
                // descending.
                return (Integer.valueOf(obj2.getPriority()).compareTo(obj1.getPriority()));
            }
        });
        return adList;
    }

    /**
     * Uses the same keys and error handling as parseCoverAdJsonToList, but sorts the finished list
     * by descending priority. An error inside the loop skips the sort.
     */
    private boolean parsePreviewAdJsonToList(String json) {
        adPreviewList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("ad_id");
                String name = jsonObject.getString("ad_name");
                String description = jsonObject.getString("ad_description");
                String imageUrl = jsonObject.getString("ad_image");
                String link = jsonObject.getString("ad_url");
                int location = jsonObject.getInt("ad_location");
                int priority = jsonObject.getInt("ad_location_priority");
                int guideId = jsonObject.getInt("guide_id");
                AdObject obj = new AdObject(id, name, description, imageUrl, link, location, priority, guideId);
                adPreviewList.add(obj);
            }
            // sortAdList returns the same list object it sorted, so this assignment keeps the
            // reference unchanged.
            adPreviewList = sortAdList(adPreviewList);
        }
        catch (JSONException je) {
            return false;
        }
        if (adPreviewList.size() == 0) {
            adPreviewList = null;
        }
        return true;
    }

    /**
     * Works like parseCoverAdListToJson for the preview list. The output follows the sorted order,
     * so parsing it again yields the same order.
     */
    public String parsePreviewAdListToJson() {
        if (adPreviewList == null) {
            return null;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();
            for (int i=0; i<adPreviewList.size(); i++) {
                JSONObject json = new JSONObject();
                json.put("ad_id", adPreviewList.get(i).getId());
                json.put("ad_name", adPreviewList.get(i).getName());
                json.put("ad_description", adPreviewList.get(i).getDescription());
                json.put("ad_image", adPreviewList.get(i).getImageUrl());
                json.put("ad_url", adPreviewList.get(i).getLink());
                json.put("ad_location", adPreviewList.get(i).getLocation());
                json.put("ad_location_priority", adPreviewList.get(i).getPriority());
                json.put("guide_id", adPreviewList.get(i).getGuideId());
                jsonArray.put(json);
            }
        }
        catch (JSONException je) {
            return null;
        }
        return jsonArray.toString();
    }

    public void swapImage(Bitmap image) {
        this.image = image;
    }

    /**
     * True only when the array has at least one entry and every entry parses as a long. Example:
     * {"12","34"} gives true, while {"12","x"} gives false at the second entry. Long.valueOf
     * throws NumberFormatException for null as well, so a null entry also gives false.
     */
    public boolean isRelationGuideExist() {
        if (relationGuideArray == null || relationGuideArray.length <= 0) {
            return false;
        }
        boolean isRelationGuideExist = true;
        for (String guideId : relationGuideArray) {
            try {
                Long.valueOf(guideId);
            } catch (NumberFormatException e) {
                isRelationGuideExist = false;
                break;
            }
        }
        return isRelationGuideExist;
    }

    public void setQRCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setHasTicket(int hasTicket) {
        this.hasTicket = hasTicket;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setGuideSurveys(String guideSurveys) {
        this.guideSurveys = guideSurveys;
    }

    public void setGuideReservation(String guideReservation) {
        this.guideReservation = guideReservation;
    }

    public void setScheduleList(ArrayList<ScheduleObject> scheduleList) {
        this.scheduleList = scheduleList;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Parses a JSON array string into hashTags; null or "" gives null. If the JSON cannot be
     * parsed, the stack trace is printed and hashTags becomes null. If an element fails after the
     * array was allocated, hashTags is that array with the failing slot and later slots left null.
     */
    public void setHashTags(String hashTags) {
        String[] hashList = null;
        if ((hashTags != null) && (hashTags.length() > 0)) {
            try {
                JSONArray jsonArray = new JSONArray(hashTags);
                hashList = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    hashList[i] = jsonArray.getString(i);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        this.hashTags = hashList;
    }

    public void setFunctionLink(String functionLink) {
        this.functionLink = functionLink;
    }

    public void setRecommendLabel(int recommendLabel) {
        this.recommendLabel = recommendLabel;
    }

    public void setPriceDisplay(String priceDisplay) {
        this.priceDisplay = priceDisplay;
    }

    /**
     * Sets all six spot-preview fields at once and marks hasSpotPreview true; the arrays and
     * strings are stored as given, including nulls.
     */
    public void setSpotPreview(String name, String intro, String[] images, String voice, String video, String videoPreview) {
        this.spName = name;
        this.spIntro = intro;
        this.spImages = images;
        this.spVoice = voice;
        this.spVideo = video;
        this.spVideoPreview = videoPreview;
        this.hasSpotPreview = true;
    }

    public void setNoAd(int noAd) {
        this.noAd = noAd;
    }
}
