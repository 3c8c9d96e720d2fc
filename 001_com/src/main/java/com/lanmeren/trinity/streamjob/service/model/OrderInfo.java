package com.lanmeren.trinity.streamjob.service.model;

/**
 * One ORDER BY entry of a paged query: a column name and a direction (ASC or DESC).
 */
public class OrderInfo {

    private String orderBy;
    private String orderDir;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderDir() {
        return orderDir;
    }

    public void setOrderDir(String orderDir) {
        this.orderDir = orderDir;
    }
}
