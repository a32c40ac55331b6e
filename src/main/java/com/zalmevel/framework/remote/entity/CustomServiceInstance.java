/*
 * Mutable Lombok bean pairing an application name with its URLs, created by builder, setters or
 * either constructor.
 */
package com.zalmevel.framework.remote.entity;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CustomServiceInstance {
    private String applicationName;
    /**
     * As a Set, duplicate URLs collapse; stays null unless the builder, constructor or setter
     * supplies it.
     */
    private Set<String> urls;
}
