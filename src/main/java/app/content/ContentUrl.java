/*
 * Describes one media content URL and derives its file name, extension and MIME type from the
 * URL's path segments. Two static tables, filled once in the static initializer, are chained: a
 * profile id gives an extension, and that extension gives a MIME type. getMimeType runs parseUrl
 * lazily on its first call and caches the result in mimeType. Later calls return the cached value
 * even if url has changed since. An unknown profile id falls back to ".ts", and any extension
 * without a MIME entry yields "*".
 */
package app.content;

import android.util.Log;

import java.util.HashMap;

public final class ContentUrl {

    // for given file name extension, finds contentType to be returned in http response
    public final static HashMap<String, String> mimeTypesByExtension;

    // for given serviio profileId, finds a file name extension to use
    public final static HashMap<String, String> extensionByCodec;

    /**
     * Must be set before parseUrl or getMimeType runs, because both read it without a null check.
     */
    public String url;
    public String resolution;
    public String fileName;
    public String fileExtension;
    public String mimeType;
    public boolean transcoded;
    public Long fileSize;
    public Quality quality;

    // path segment 3 is the file name, segment 5 the profile id
    public final void parseUrl(){
        String[] tokens = url.split("/");
        fileName = tokens[3];
        String codec = tokens[5];
        fileExtension = extensionByCodec.get(codec);
        // Example: profile id "XYZ-0" has no entry, so the extension becomes ".ts". Because ".ts"
        // has no MIME entry either, getMimeType then returns "*".
        if (fileExtension == null) {
            Log.w("GarsaViaContentUrl", "[extractDataFromUrl] File extension : " + url);
            fileExtension = ".ts";
        }
    }

    public final String getMimeType(){
        // A null mimeType marks a value not yet computed. Only this first call parses the URL, and
        // it overwrites fileName and fileExtension as it does so.
        if (mimeType == null) {
            parseUrl();
            // Several extensions produced by parseUrl, such as ".png", ".mpg" or ".mkv", have no
            // key here. For example, "PNG_LRG-0" gives ".png" and then "*".
            mimeType = mimeTypesByExtension.get(fileExtension);
            if (mimeType == null) {
                Log.w("GarsaViaContentUrl", "[getMimeType] Unknown mimeType for : " + url);
                mimeType = "*";
            }
        }
        return mimeType;
    }

    @Override
    public final String toString(){
        // Returns the raw url, which is null if it was never set.
        return url;
    }



    static {
        // Keys carry the leading dot, so they match the values stored in extensionByCodec exactly.
        mimeTypesByExtension = new HashMap<>();
        mimeTypesByExtension.put(".mp3", "audio/mpeg");
        mimeTypesByExtension.put(".mp2", "audio/mpeg");
        mimeTypesByExtension.put(".wma", "audio/x-ms-wma");
        mimeTypesByExtension.put(".m4a", "audio/mp4");
        mimeTypesByExtension.put(".flac", "audio/flac");
        mimeTypesByExtension.put(".ogg", "audio/ogg");

        mimeTypesByExtension.put(".jpg", "image/jpeg");

        mimeTypesByExtension.put(".mp4", "video/mp4");
        mimeTypesByExtension.put(".m3u8", "application/vnd.apple.mpegurl");


        // Keys are profile ids taken from the last URL segment; every value is an extension with
        // its leading dot.
        extensionByCodec = new HashMap<>(100);
        // audio
        extensionByCodec.put("MP3-0", ".mp3");
        extensionByCodec.put("MP2_MPS-0", ".mp2");
        extensionByCodec.put("WMA_BASE-0", ".wma");
        extensionByCodec.put("WMA_FULL-0", ".wma");
        extensionByCodec.put("AAC_ISO-0", ".m4a");
        extensionByCodec.put("AAC_ISO_320-0", ".m4a");
        extensionByCodec.put("FLAC-0", ".flac");
        extensionByCodec.put("OGG-0", ".ogg");
        // images
        extensionByCodec.put("JPEG_SM-0", ".jpg");
        extensionByCodec.put("JPEG_MED-0", ".jpg");
        extensionByCodec.put("JPEG_LRG-0", ".jpg");
        extensionByCodec.put("JPEG_TN-0", ".jpg");
        extensionByCodec.put("PNG_LRG-0", ".png");
        extensionByCodec.put("PNG_TN-0", ".png");
        extensionByCodec.put("GIF_LRG-0", ".gif");
        // video
        extensionByCodec.put("MPEG1-0", ".mpg");
        extensionByCodec.put("MPEG_PS_PAL-0", ".mpg");
        extensionByCodec.put("MPEG_PS_NTSC-0", ".mpg");
        extensionByCodec.put("MPEG_TS_SD_EU_ISO-0", ".mpg");
        extensionByCodec.put("MPEG_TS_SD_NA_ISO-0", ".mpg");
        extensionByCodec.put("MPEG_TS_SD_KO_ISO-0", ".mpg");
        extensionByCodec.put("AVI-0", ".avi");
        extensionByCodec.put("MATROSKA-0", ".mkv");
        extensionByCodec.put("FLV-0", ".flv");
        extensionByCodec.put("DVR_MS-0", ".dvr-ms");
        extensionByCodec.put("WTV-0", ".wtv");
        // OGG-0 was already put as audio above and keeps that entry, with its audio/ogg MIME type:
        // the profile id alone does not tell Ogg video from Ogg audio.
        if (!extensionByCodec.containsKey("OGG-0")) extensionByCodec.put("OGG-0", ".ogv");
        // Through ".m3u8", this id is one of the few video profiles that reaches a specific MIME
        // type, together with the ".mp4" ones below.
        extensionByCodec.put("HLS-0", ".m3u8");
        extensionByCodec.put("REAL_VIDEO-0", ".rm");
        extensionByCodec.put("AVC_MP4_MP_SD_AAC_MULT5-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_SD_MPEG1_L3-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_SD_AC3-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_HD_720p_AAC-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_HD_1080i_AAC-0", ".mp4");
        extensionByCodec.put("AVC_MP4_HP_HD_AAC-0", ".mp4");
        extensionByCodec.put("AVC_MP4_LPCM-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_SD_DTS-0", ".mp4");
        extensionByCodec.put("AVC_MP4_MP_SD_DTSHD-0", ".mp4");
        extensionByCodec.put("AVC_MP4_HP_HD_DTS-0", ".mp4");
        extensionByCodec.put("AVC_MP4_HP_HD_DTSHD-0", ".mp4");
        extensionByCodec.put("MPEG4_P2_MP4_ASP_AAC-0", ".mp4");
        extensionByCodec.put("MPEG4_P2_MP4_SP_L6_AAC-0", ".mp4");
        extensionByCodec.put("MPEG4_P2_MP4_NDSD-0", ".mp4");
        extensionByCodec.put("MPEG4_P2_TS_ASP_AAC_ISO-0", ".mpg");
        extensionByCodec.put("MPEG4_P2_TS_ASP_AC3_ISO-0", ".mpg");
        extensionByCodec.put("MPEG4_P2_TS_ASP_MPEG2_L2_ISO-0", ".mpg");
        extensionByCodec.put("MPEG4_P2_TS_ASP_MPEG1_L3_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_SD_AAC_MULT5_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_SD_MPEG1_L3_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_SD_AC3_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_HD_AAC_MULT5_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_HD_MPEG1_L3_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_MP_HD_AC3_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_HD_DTS_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_DTSHD_MA_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_HP_SD_MPEG1_L2_ISO-0", ".mpg");
        extensionByCodec.put("AVC_TS_HP_HD_MPEG1_L2_ISO-0", ".mpg");
        extensionByCodec.put("WMVMED_BASE-0", ".wmv");
        extensionByCodec.put("WMVMED_FULL-0", ".wmv");
        extensionByCodec.put("WMVHIGH_FULL-0", ".wmv");
        extensionByCodec.put("WMVMED_PRO-0", ".wmv");
        extensionByCodec.put("WMVHIGH_PRO-0", ".wmv");
        extensionByCodec.put("VC1_ASF_AP_L1_WMA-0", ".asf");
        extensionByCodec.put("VC1_ASF_AP_L2_WMA-0", ".asf");
        extensionByCodec.put("VC1_ASF_AP_L3_WMA-0", ".asf");
        extensionByCodec.put("VC1_TS_AP_L1_AC3_ISO-0", ".mpg");
        extensionByCodec.put("VC1_TS_AP_L2_AC3_ISO-0", ".mpg");
        extensionByCodec.put("VC1_TS_HD_DTS_ISO-0", ".mpg");
        extensionByCodec.put("VC1_TS_HD_DTSHD_MA_ISO-0", ".mpg");
        extensionByCodec.put("MPEG4_P2_3GPP_SP_L0B_AAC-0", ".3gpp");
        extensionByCodec.put("MPEG4_P2_3GPP_SP_L0B_AMR-0", ".3gpp");
        extensionByCodec.put("AVC_3GPP_BL_QCIF15_AAC-0", ".3gpp");
        extensionByCodec.put("MPEG4_H263_3GPP_P0_L10_AMR-0", ".3gpp");
        extensionByCodec.put("MPEG4_H263_MP4_P0_L10_AAC-0", ".3gpp");
    }
}
