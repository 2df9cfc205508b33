package com.ralronia.aegis.offline;

/**
 * Parameters for an offline download request.
 */
public final class DownloadRequest {

    public final DownloadSelections downloadSelections;
    public final String localStorageFolder;
    public final String safetyNetApiKey;
    public final boolean showNotification;
    public final String notificationTitle;
    public final String notificationDescription;

    private DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder, String safetyNetApiKey, boolean showNotification, String notificationTitle, String notificationDescription) {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.safetyNetApiKey = safetyNetApiKey;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
    }

    public DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder) {
        // Same result as a Builder with no setters called: no SafetyNet key, notification shown,
        // and null title and description.
        this(downloadSelections, localStorageFolder, null, true,null, null);
    }

    public static class Builder {

        private final DownloadSelections downloadSelections;

        private final String localStorageFolder;

        /**
         * Notifications default to on, and the Builder has no setter for this flag, so every
         * request built here asks for a notification.
         */
        private boolean showNotification = true;

        private String notificationTitle;

        private String notificationDescription;

        private String safetyNetApiKey;

        /**
         * Creates a builder with default configuration using the specified options.
         *
         * NOTE: the local storage folder is set to an empty string when using this constructor.
         */
        public Builder(DownloadSelections downloadSelections){
            // The folder becomes an empty string rather than null, so code reading
            // localStorageFolder has to treat "" as no folder given.
            this(downloadSelections, "");
        }

        /**
         * Creates a builder with default configuration using the specified options and
         * download location.
         *
         * @deprecated use {@link #Builder(DownloadSelections)} instead.
         */
        @Deprecated
        public Builder(DownloadSelections downloadSelections, String localStorageFolder){
            this.downloadSelections = downloadSelections;
            this.localStorageFolder = localStorageFolder;
        }

        /**
         * Builds the DownloadRequest instance with the configuration.
         */
        public DownloadRequest build(){
            // Each call makes a new request from the current field values, so one builder can
            // produce several requests; selections and folder stay fixed from construction.
            return new DownloadRequest(downloadSelections, localStorageFolder, safetyNetApiKey, showNotification, notificationTitle, notificationDescription);
        }

        /**
         * Allows an app to specify the description text to show in the notification while downloading.
         */
        public Builder setNotificationDescription(String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        /**
         * Allows an app to specify the title to show in the notification while downloading.
         */
        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }

        /**
         * Sets the API key to use for SafetyNet authorization.
         */
        public Builder setSafetyNetApiKey(String safetyNetApiKey) {
            this.safetyNetApiKey = safetyNetApiKey;
            return this;
        }
    }
}
