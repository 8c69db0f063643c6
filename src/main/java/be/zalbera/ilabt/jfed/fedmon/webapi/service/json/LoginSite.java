/*
 * Immutable Jackson value for one GUI login button: an optional numeric id, an image id, the kind
 * of URL, the URL and the button text. Every field may be null and is then left out of the JSON,
 * and equality compares all five fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A login button shown by the GUI: an image, a text and the URL it opens (and how to use that URL).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginSite {
    /** What the URL of a login site is for. */
    public enum UrlType { GET_PEM, GENI_PORTAL, OLD_AUTH }

    /**
     * Boxed so a site without an id can be represented as null.
     */
    private final Integer id;
    private final String imageId;
    private final UrlType urlType;
    private final String url;
    private final String buttonText;

    @JsonCreator
    public LoginSite(@JsonProperty("id") Integer id, @JsonProperty("imageId") String imageId, @JsonProperty("urlType") UrlType urlType,
                     @JsonProperty("url") String url, @JsonProperty("buttonText") String buttonText) {
        this.id = id;
        this.imageId = imageId;
        this.urlType = urlType;
        this.url = url;
        this.buttonText = buttonText;
    }

    @JsonProperty public Integer getId() { return id; }
    @JsonProperty public String getImageId() { return imageId; }
    @JsonProperty public UrlType getUrlType() { return urlType; }
    @JsonProperty public String getUrl() { return url; }
    @JsonProperty public String getButtonText() { return buttonText; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginSite)) return false;
        LoginSite l = (LoginSite) o;
        // Enum constants are singletons, so == is enough, and it also handles null.
        return Objects.equals(id, l.id) && Objects.equals(imageId, l.imageId) && urlType == l.urlType
                && Objects.equals(url, l.url) && Objects.equals(buttonText, l.buttonText);
    }

    @Override
    public int hashCode() { return Objects.hash(id, imageId, urlType, url, buttonText); }
}
