package com.ebmwebsourcing.easycommons.uuid;

import java.util.UUID;

/**
 * Stand-in for the utility library's generator of unique identifiers, each prefixed by a qualifier.
 */
public class QualifiedUUIDGenerator {

    private final String qualifier;

    public QualifiedUUIDGenerator(final String qualifier) {
        this.qualifier = qualifier;
    }

    public String getNewID() {
        return this.qualifier + "-" + UUID.randomUUID();
    }
}
