/*
 * Plain holder for an interface name, group and version, with Lombok getters, setters, builder and
 * both constructors.
 */
package com.zalmevel.framework.remote.entity;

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
public class BaseDubboMetadata {

    private String interfaceName;

    private String group;

    private String version;
}
