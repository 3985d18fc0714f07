/*
 * Wraps a Springfox operation reader so that each request handler key yields its operations only
 * on the first read through this instance. Later reads of the same key return the delegate's list
 * emptied, so repeated mapping contexts contribute no duplicate operations.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import springfox.documentation.RequestHandlerKey;
import springfox.documentation.service.Operation;
import springfox.documentation.spi.service.contexts.RequestMappingContext;
import springfox.documentation.spring.web.readers.operation.ApiOperationReader;
import springfox.documentation.spring.web.readers.operation.OperationReader;

public class DevsporeApiOperationReader implements OperationReader {

    private final OperationReader delegate;

    /**
     * Keys of every context read so far; it is never cleared, so deduplication lasts for the life
     * of the instance.
     */
    private final Set<RequestHandlerKey> processed = new HashSet<>();

    public DevsporeApiOperationReader(ApiOperationReader delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<Operation> read(RequestMappingContext outerContext) {
        List<Operation> operations = delegate.read(outerContext);
        // keep operations only for the first time a request handler key is seen
        boolean firstRead = processed.add(outerContext.key());
        // Empties the delegate's list in place, so that list must be modifiable; the delegate
        // still runs for repeated keys.
        operations.removeIf(operation -> !firstRead);
        return operations;
    }
}
