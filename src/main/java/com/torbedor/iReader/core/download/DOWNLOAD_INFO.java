package com.torbedor.iReader.core.download;

import java.io.Serializable;

/**
 * State of one file download, as sent to the shelf in a message's data ("downloadInfo").
 */
public class DOWNLOAD_INFO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Where the file is written. */
    public String filePathName;
    /** 0-100. */
    public int progress;
    public int status;
}
