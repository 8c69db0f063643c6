/*
 * Collects the five LoginSite values through chained setters and hands them unchanged to the
 * LoginSite constructor in create(). Values never set are passed as null, and since create()
 * resets nothing, each call makes a new LoginSite from the current values.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

public class LoginSiteBuilder {
    private Integer id;
    private String imageId;
    private LoginSite.UrlType urlType;
    private String url;
    private String buttonText;

    public LoginSiteBuilder setId(Integer id) { this.id = id; return this; }
    public LoginSiteBuilder setImageId(String imageId) { this.imageId = imageId; return this; }
    public LoginSiteBuilder setUrlType(LoginSite.UrlType urlType) { this.urlType = urlType; return this; }
    public LoginSiteBuilder setUrl(String url) { this.url = url; return this; }
    public LoginSiteBuilder setButtonText(String buttonText) { this.buttonText = buttonText; return this; }

    public LoginSite create() {
        return new LoginSite(id, imageId, urlType, url, buttonText);
    }
}
