/*
 * Adds an x-api-group vendor extension to the Swagger 2 tags of each controller's API listing,
 * naming the group after the controller class. apply derives a base name by trimming Api,
 * ApiController, Controller and ApiImpl endings from the simple class name, makes it unique
 * against the names recorded in apiGroups, then marks each tag of the built listing whose name
 * appears in getTag's result. getTag reaches two non-public methods of SwaggerApiListingReader
 * through reflection handles resolved once in the constructor. apiGroups lives as long as the
 * plugin, so group numbering depends on the order in which springfox hands listings to apply.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import io.swagger.annotations.Api;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

import springfox.documentation.service.ApiListing;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.service.Tag;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.ApiListingBuilderPlugin;
import springfox.documentation.spi.service.contexts.ApiListingContext;
import springfox.documentation.swagger.web.SwaggerApiListingReader;

public class DevsporeTagPlugin implements ApiListingBuilderPlugin {

    private static final String API = "Api";

    private static final String CONTROLLER = "Controller";

    private static final String API_CONTROLLER = "ApiController";

    private static final String API_IMPL = "ApiImpl";

    private final SwaggerApiListingReader swaggerApiListingReader;

    /**
     * Handle to the reader's method that turns a controller class's OpenAPI tag annotations into
     * Tag objects; it is made accessible in the constructor so it can be invoked from outside that
     * class.
     */
    private final Method tagsFromOasAnnotations;

    private final Method tags;

    /**
     * Every group name handed out so far by this instance; it is never cleared, so names stay
     * unique across all listings processed.
     */
    private final Set<String> apiGroups;

    public DevsporeTagPlugin(SwaggerApiListingReader swaggerApiListingReader) {
        this.swaggerApiListingReader = swaggerApiListingReader;
        this.tagsFromOasAnnotations = ReflectionUtils.findMethod(SwaggerApiListingReader.class,
                "tagsFromOasAnnotations",
                Class.class);
        ReflectionUtils.makeAccessible(tagsFromOasAnnotations);
        this.tags = ReflectionUtils.findMethod(SwaggerApiListingReader.class, "tags");
        ReflectionUtils.makeAccessible(tags);
        this.apiGroups = new HashSet<>();
    }

    @Override
    public void apply(ApiListingContext apiListingContext) {
        Optional<? extends Class<?>> controller = apiListingContext.getResourceGroup().getControllerClass();

        // Listings without a controller class get no group and no extension.
        if (!controller.isPresent()) {
            return;
        }

        String apiGroupName = getApiGroupName(controller.get().getSimpleName());
        // A name already seen gets the first free number appended. For example, UserController,
        // UserApi and UserApiImpl all reduce to "User", so they become "User", "User1" and "User2".
        String baseGroupName = apiGroupName;
        for (int suffix = 1; !apiGroups.add(apiGroupName); suffix++) {
            apiGroupName = baseGroupName + suffix;
        }

        // The listing is built here only to reach its Tag objects; the extension is added to each
        // matching Tag in place.
        ApiListing apiListing = apiListingContext.apiListingBuilder().build();


        Set<Tag> tags = apiListing.getTags();
        Set<String> tagNames = getTag(apiListingContext);
        for (Tag tag : tags) {
            if (tagNames.contains(tag.getName())) {
                tag.getVendorExtensions().add(new StringVendorExtension("x-api-group", apiGroupName));
            }
        }

    }

    @SuppressWarnings("unchecked")
    public Set<String> getTag(ApiListingContext apiListingContext) {

        Optional<? extends Class<?>> controller = apiListingContext.getResourceGroup().getControllerClass();

        if (controller.isPresent()) {
            Optional<Api> apiAnnotation = Optional.ofNullable(AnnotationUtils
                    .findAnnotation(controller.get(), Api.class));

            // The reflected call's result is cast unchecked to Set<Tag>; a null or an empty result
            // both lead to the @Api fallback.
            Set<Tag> oasTags = (Set<Tag>) ReflectionUtils.invokeMethod(tagsFromOasAnnotations, swaggerApiListingReader,
                    controller.get());

            // A TreeSet keeps the names sorted and drops duplicates.
            Set<String> tagSet = new TreeSet<>();
            // Names come from the OAS tags; with none, from @Api, and failing that from the
            // resource group name.
            if (CollectionUtils.isEmpty(oasTags)) {
                // SwaggerApiListingReader#tags() returns the function that reads tag names from @Api
                tagSet.addAll(apiAnnotation.map((Function<Api, Set<String>>) ReflectionUtils
                        .invokeMethod(tags, swaggerApiListingReader)).orElse(new TreeSet<>()));

                if (tagSet.isEmpty()) {
                    tagSet.add(apiListingContext.getResourceGroup().getGroupName());
                }
            } else {
                oasTags.forEach(tag -> tagSet.add(tag.getName()));
            }
            return tagSet;
        }
        return new HashSet<>();
    }

    /**
     * Works on a lower-cased copy so endings match in any case, then cuts the original name to the
     * trimmed length to keep its casing. The checks run in sequence, so more than one ending can
     * go: OrderControllerApi loses "api" to become ordercontroller, then loses "controller",
     * giving Order. A name made only of endings, such as Api, yields an empty string.
     */
    public String getApiGroupName(String controllerName) {
        String lowerApiGroupName = controllerName.toLowerCase(Locale.ROOT);
        if (lowerApiGroupName.endsWith(API.toLowerCase(Locale.ROOT))) {
            lowerApiGroupName = lowerApiGroupName.substring(0, lowerApiGroupName.length() - API.length());
        }
        if (lowerApiGroupName.endsWith(API_CONTROLLER.toLowerCase(Locale.ROOT))) {
            lowerApiGroupName = lowerApiGroupName.substring(0, lowerApiGroupName.length() - API_CONTROLLER.length());
        }
        if (lowerApiGroupName.endsWith(CONTROLLER.toLowerCase(Locale.ROOT))) {
            lowerApiGroupName = lowerApiGroupName.substring(0, lowerApiGroupName.length() - CONTROLLER.length());
        }
        if (lowerApiGroupName.endsWith(API_IMPL.toLowerCase(Locale.ROOT))) {
            lowerApiGroupName = lowerApiGroupName.substring(0, lowerApiGroupName.length() - API_IMPL.length());
        }
        return controllerName.substring(0, lowerApiGroupName.length());
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        // Only Swagger 2 documentation uses this plugin.
        return DocumentationType.SWAGGER_2.equals(documentationType);
    }
}
