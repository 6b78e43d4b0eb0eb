/*
 * A record with a nullable Long id, exposed read-only.
 */
package com.zenlanor.cyoubike.data.model;

public class XyPatrolLog {
    private Long id;

    public Long getId() {
        return id;
    }
}
