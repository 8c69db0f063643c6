/*
 * Resolves JavaFX Images for RSpec nodes and testbeds. A node's resource class comes from the
 * config, and its image id is looked up among bundled resources in a size-specific folder. The
 * requested size is tried first, then each size from largest to smallest, with the class's remote
 * image URL used when no bundled file exists. Testbed logos use the same size fallback but only
 * bundled resources. imageOrFallback turns a missing or unreadable image into a blank one of the
 * requested size.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ImageUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ImageUtil.class);


    private final JFedGuiConfig config;

    @Inject
    public ImageUtil(JFedGuiConfig config) {
        this.config = config;
    }

    /**
     * Instance form for injection users; binds the injected config and delegates to the static
     * method.
     */
    @Nullable
    public Image getRspecNodeImage(FXRspecNode node, ImageSize imageSize) {
        return getRspecNodeImage(config, node, imageSize);
    }

    @Nullable
    public static Image getRspecNodeImage(@Nonnull JFedGuiConfig config, @Nonnull FXRspecNode node, @Nonnull ImageSize imageSize) {
        ResourceClass resourceClass = config.getDefaultResourceClass();
        // A node with a class id replaces the default even when that id is unknown to the config,
        // so an unknown id gives null and the error below rather than the default image.
        if (node.getResourceClassId() != null) {
            resourceClass = config.getResourceClass(node.getResourceClassId());
        }

        if (resourceClass == null) {
            LOG.error("ResourceClass should never be null here. node.getResourceClassId()="+ (node.getResourceClassId() == null ? "null" : "\""+ node.getResourceClassId() +"\"") +" config.getDefaultResourceClass()="+ config.getDefaultResourceClass() );
            return null;
        }

        return getNodeDescriptionImage(resourceClass, imageSize);
    }

    /**
     * Sizes tried after the requested one fails; the requested size can be tried twice, e.g.
     * MEDIUM then LARGE, MEDIUM, SMALL, X_SMALL.
     */
    private static final ImageSize[] FALLBACK_ORDER = {ImageSize.LARGE, ImageSize.MEDIUM, ImageSize.SMALL, ImageSize.X_SMALL };

    @Nullable
    private static URL getNodeDescriptionImageURL(@Nonnull String imageId, @Nonnull ImageSize imageSize) {
        // For example a size of 32 and image id "pc" give "/images/node_types/32/pc.png"; the
        // leading slash resolves from the classpath root and getResource returns null when no such
        // file is bundled.
        String urlString = String.format("/images/node_types/%d/%s.png", imageSize.getSize(), imageId );
        return ImageUtil.class.getResource(urlString);
    }

    @Nullable
    private static URL getNodeDescriptionImageURL(@Nonnull ResourceClass resourceClass, @Nonnull ImageSize imageSize) {
        // Without an image id neither a bundled nor a remote image is tried, even if an image URL
        // is set.
        if (resourceClass.getImageId() == null)
            return null;
        URL res = getNodeDescriptionImageURL(resourceClass.getImageId(), imageSize);
        // The remote URL does not depend on size, so when it is set and parses it is already
        // returned on the first attempt with the requested size.
        if (res == null && resourceClass.getImageUrl() != null) {
            // fallback if no image found in locally cached images on client -> get it from internet
            try {
                return new URL(resourceClass.getImageUrl());
            } catch (MalformedURLException e) {
                // Returning null lets the caller move on to the next fallback size.
                LOG.error("Invalid URN in resourceClass "+ resourceClass.getId() +": \""+ resourceClass.getImageUrl() + "\"", e);
                return null;
            }
        }
        return res;
    }

    @Nullable
    public static Image getNodeDescriptionImage(@Nonnull ResourceClass resourceClass, @Nonnull ImageSize imageSize) {
        assert resourceClass != null;
        URL url = getNodeDescriptionImageURL(resourceClass, imageSize);
        for(int i=0; url == null && i<FALLBACK_ORDER.length; i++) {
            url = getNodeDescriptionImageURL(resourceClass, FALLBACK_ORDER[i]);
            if (url != null)
                break;
        }
        if (url != null) {
            // This Image constructor, without the background-loading flag, loads the image
            // synchronously, including remote URLs.
            return new Image(url.toExternalForm());
        } else {
            return null;
        }
    }
    
    private static URL getTestbedImageURL(Server server, ImageSize imageSize) {
        // Unlike node images, the logo value is used as the full file name; ".png" is not
        // appended.
        if (server.getTestbed().getLogo() == null)
            return null;
        
        String urlString = String.format("/images/testbeds/%d/%s", imageSize.getSize(), server.getTestbed().getLogo() );
        return ImageUtil.class.getResource(urlString);
    }
    
    public static Image getTestbedDescriptionImage(Server server, ImageSize imageSize) {
        if (server.getTestbed().getLogo() == null)
            return null;
        
        URL url = getTestbedImageURL(server, imageSize);
        for(int i=0; url == null && i<FALLBACK_ORDER.length; i++) {
            url = getTestbedImageURL(server, FALLBACK_ORDER[i]);
            if (url != null)
                break;
        }
        if (url != null) {
            return new Image(url.toExternalForm());
        } else {
            return null;
        }
    }
    
    @Nonnull
    public static Image imageOrFallback(@Nullable Image nullableImage, @Nonnull ImageSize imageSize) {
        // An Image without a pixel reader is treated like a missing one; a new WritableImage
        // always has one, so the result is always readable.
        if (nullableImage == null || nullableImage.getPixelReader() == null) {
            // fallback: an empty image of the requested size
            Image im = new WritableImage(imageSize.getSize(), imageSize.getSize());
            assert im.getPixelReader() != null;
            return im;
        } else {
            assert nullableImage.getPixelReader() != null;
            return nullableImage;
        }
    }
}
