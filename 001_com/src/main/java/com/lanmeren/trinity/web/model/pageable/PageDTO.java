package com.lanmeren.trinity.web.model.pageable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged query: the rows of the page, with the total row and page counts.
 */
public class PageDTO<T> {

    private int totalRows;
    private int totalPages;
    private List<T> list = new ArrayList<>();

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
