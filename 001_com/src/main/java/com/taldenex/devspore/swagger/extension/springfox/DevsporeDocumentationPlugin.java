/*
 * Decorates a Springfox documentation plugin, forwarding enablement, type, group name and support
 * checks unchanged. Only configure differs: it first puts a single x-pom-gav vendor extension
 * carrying the given strings onto the builder and then lets the delegate build the context from
 * that builder.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import java.util.Collections;
import java.util.List;

import org.springframework.lang.NonNull;

import springfox.documentation.service.ListVendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.DocumentationPlugin;
import springfox.documentation.spi.service.contexts.DocumentationContext;
import springfox.documentation.spi.service.contexts.DocumentationContextBuilder;

public class DevsporeDocumentationPlugin implements DocumentationPlugin {

    private final DocumentationPlugin delegate;

    /**
     * Strings published as the value of the x-pom-gav extension, in the order given.
     */
    private final List<String> additionalPomGav;

    public DevsporeDocumentationPlugin(@NonNull DocumentationPlugin delegate, @NonNull List<String> additionalPomGav) {
        this.delegate = delegate;
        this.additionalPomGav = additionalPomGav;
    }

    @Override public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override public DocumentationType getDocumentationType() {
        return delegate.getDocumentationType();
    }

    @Override public DocumentationContext configure(DocumentationContextBuilder builder) {
        // Must run before delegate.configure, since the delegate builds the context from this
        // builder and would otherwise not see the extension.
        builder.vendorExtentions(Collections.singletonList(getXPomGavExtension()));
        return delegate.configure(builder);
    }

    @Override public String getGroupName() {
        return delegate.getGroupName();
    }

    @Override public boolean supports(DocumentationType documentationType) {
        return delegate.supports(documentationType);
    }

    /**
     * Builds a new extension object on each call around the list held by this plugin.
     */
    public ListVendorExtension<String> getXPomGavExtension() {
        return new ListVendorExtension<>("x-pom-gav", additionalPomGav);
    }
}
