/*
 * Plain fields Gson fills from one item of the cashback list.
 */
package torvito.backend.model;

public class Cashback {
    public String name;
    public String description;
    public String icon;
    public String url;
}
