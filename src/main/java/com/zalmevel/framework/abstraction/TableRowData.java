package com.zalmevel.framework.abstraction;

import java.util.List;

import lombok.Data;

/**
 * One block of the framework pages: a title and its lines.
 */
@Data
public class TableRowData {

    private String title;

    private List<String> body;
}
