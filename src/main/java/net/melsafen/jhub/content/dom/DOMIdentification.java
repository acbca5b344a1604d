package net.melsafen.jhub.content.dom;

import java.util.ArrayList;
import java.util.List;

/** The identification part of a book's jbook.xml: its uuid, type, title, authors and publication. */
public class DOMIdentification {
    public long uuid;
    public String type;
    public DOMTitle domTitle = new DOMTitle();
    public DOMAuthor domAuthor = new DOMAuthor();
    public DOMPublish domPublish = new DOMPublish();

    public static class DOMTitle {
        public String value;
    }

    public static class DOMAuthor {
        public List<DOMName> domNames = new ArrayList<DOMName>();
    }

    /** Publisher and date; month and day are kept as written, or null when absent. */
    public static class DOMPublish {
        public String publisher;
        public String year;
        public String month;
        public String day;

        public String getMonth() {
            return month;
        }

        public String getDay() {
            return day;
        }
    }
}
