/*
 * Plain Lombok bean pairing an application name with a set of URL strings; as a Set, it holds each
 * URL once.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RestMvcMetadata {

    private String applicationName;

    private Set<String> urls;
}
