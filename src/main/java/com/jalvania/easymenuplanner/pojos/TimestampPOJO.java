package com.jalvania.easymenuplanner.pojos;

/**
 * Answer of the cloud server's last-update-timestamp call.
 */
public class TimestampPOJO {
    /** In CloudSync's pattern yyyy-MM-dd'T'HH:mm:ss. */
    public String updateTimestamp;
}
