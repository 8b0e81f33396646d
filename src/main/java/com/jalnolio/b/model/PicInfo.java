/*
 * A picture known by a local path, a remote URL, or both.
 */
package com.jalnolio.b.model;

import java.io.Serializable;

public class PicInfo implements Serializable {
    public String path;

    public String url;
}
