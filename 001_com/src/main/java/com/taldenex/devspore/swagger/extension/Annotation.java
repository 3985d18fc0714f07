package com.taldenex.devspore.swagger.extension;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A method annotation that generated code should carry, such as {@code @PreAuthorize("hasRole('admin')")},
 * with the imports that it needs, such as {@code org.springframework.security.access.prepost.PreAuthorize;}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Annotation {
    /**
     * The annotation's text.
     */
    private String name;

    /**
     * Imports in the form {@code a.b.C;}.
     */
    private List<String> imports = new ArrayList<>();
}
