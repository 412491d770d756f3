// Stand-in for NPAW Youbora's Options: keeps the account code and every value that is set; its
// text lists them all.
package com.npaw.youbora.lib6.plugin;

import java.util.Map;
import java.util.TreeMap;

public class Options {
    private final Map<String, Object> values = new TreeMap<>();
    private String accountCode;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    /**
     * Setters only record the value for toString; Youbora's Options keeps each in its own field
     * with a getter, and none of those getters exist here.
     */
    public void setEnabled(Boolean enabled) {
        values.put("enabled", enabled);
    }

    public void setAutoDetectBackground(Boolean autoDetectBackground) {
        values.put("autoDetectBackground", autoDetectBackground);
    }

    public void setUserObfuscateIp(Boolean userObfuscateIp) {
        values.put("userObfuscateIp", userObfuscateIp);
    }

    public void setParseManifest(Boolean parseManifest) {
        values.put("parseManifest", parseManifest);
    }

    public void setUsername(String username) {
        values.put("username", username);
    }

    public void setContentResource(String contentResource) {
        values.put("contentResource", contentResource);
    }

    public void setContentIsLive(Boolean contentIsLive) {
        values.put("contentIsLive", contentIsLive);
    }

    public void setContentId(String contentId) {
        values.put("contentId", contentId);
    }

    public void setContentTitle(String contentTitle) {
        values.put("contentTitle", contentTitle);
    }

    public void setAppName(String appName) {
        values.put("appName", appName);
    }

    public void setAppReleaseVersion(String appReleaseVersion) {
        values.put("appReleaseVersion", appReleaseVersion);
    }

    public void setContentBitrate(Long contentBitrate) {
        values.put("contentBitrate", contentBitrate);
    }

    public void setContentRendition(String contentRendition) {
        values.put("contentRendition", contentRendition);
    }

    public void setContentSaga(String contentSaga) {
        values.put("contentSaga", contentSaga);
    }

    public void setContentSeason(String contentSeason) {
        values.put("contentSeason", contentSeason);
    }

    public void setContentEpisodeTitle(String contentEpisodeTitle) {
        values.put("contentEpisodeTitle", contentEpisodeTitle);
    }

    public void setContentChannel(String contentChannel) {
        values.put("contentChannel", contentChannel);
    }

    public void setContentImdbId(String contentImdbId) {
        values.put("contentImdbId", contentImdbId);
    }

    public void setContentGracenoteId(String contentGracenoteId) {
        values.put("contentGracenoteId", contentGracenoteId);
    }

    public void setContentType(String contentType) {
        values.put("contentType", contentType);
    }

    public void setContentGenre(String contentGenre) {
        values.put("contentGenre", contentGenre);
    }

    public void setContentContractedResolution(String contentContractedResolution) {
        values.put("contentContractedResolution", contentContractedResolution);
    }

    public void setContentDrm(String contentDrm) {
        values.put("contentDrm", contentDrm);
    }

    public void setContentEncodingVideoCodec(String contentEncodingVideoCodec) {
        values.put("contentEncodingVideoCodec", contentEncodingVideoCodec);
    }

    public void setContentEncodingAudioCodec(String contentEncodingAudioCodec) {
        values.put("contentEncodingAudioCodec", contentEncodingAudioCodec);
    }

    public void setContentEncodingCodecProfile(String contentEncodingCodecProfile) {
        values.put("contentEncodingCodecProfile", contentEncodingCodecProfile);
    }

    public void setContentEncodingContainerFormat(String contentEncodingContainerFormat) {
        values.put("contentEncodingContainerFormat", contentEncodingContainerFormat);
    }

    public void setDeviceModel(String deviceModel) {
        values.put("deviceModel", deviceModel);
    }

    public void setDeviceBrand(String deviceBrand) {
        values.put("deviceBrand", deviceBrand);
    }

    public void setDeviceType(String deviceType) {
        values.put("deviceType", deviceType);
    }

    public void setDeviceOsName(String deviceOsName) {
        values.put("deviceOsName", deviceOsName);
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        values.put("deviceOsVersion", deviceOsVersion);
    }

    public void setContentLanguage(String contentLanguage) {
        values.put("contentLanguage", contentLanguage);
    }

    public void setContentSubtitles(String contentSubtitles) {
        values.put("contentSubtitles", contentSubtitles);
    }

    @Override
    public String toString() {
        return "accountCode=" + accountCode + " " + values;
    }
}
