package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 框架页面基类：路由都在 /sapi/framework 下；json 返回表格数据，web 把同样的数据输出为 HTML 表格
 */
@RequestMapping("/sapi/framework")
public abstract class AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(AbstractFrameworkController.class);

    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * The routes this controller serves, relative to /sapi/framework.
     */
    protected abstract List<String> getPaths();

    protected List<? extends TableRowData> json(String param) {
        return Collections.emptyList();
    }

    protected void web(HttpServletResponse response, String param) {
        writeWeb(response, json(param));
    }

    /**
     * Writes the rows as one HTML table: a header cell per row title, then one cell per body line.
     * Body lines are written as they are, so lines that carry markup (e.g. br) keep it. Returns
     * null: the response is already written.
     */
    protected List<TableRowData> writeWeb(HttpServletResponse response, List<? extends TableRowData> rows) {
        response.setContentType("text/html;charset=UTF-8");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><table border=\"1\">");
        if (rows != null) {
            for (TableRowData row : rows) {
                html.append("<tr><th align=\"left\">").append(row.getTitle()).append("</th></tr>");
                if (row.getBody() != null) {
                    row.getBody().forEach(line -> html.append("<tr><td>").append(line).append("</td></tr>"));
                }
            }
        }
        html.append("</table></body></html>");
        try {
            PrintWriter writer = response.getWriter();
            writer.write(html.toString());
            writer.flush();
        } catch (IOException e) {
            log.warn("write framework page fail!", e);
        }
        return null;
    }
}
