/*
 * Holds a server name, a paths string and an order value, with equality and hashing based on all
 * three fields.
 */
package com.zalmevel.framework.remote.entity;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ServicePathDto {
    private String serverName;
    private String paths;
    private int order;

    /**
     * Hashes the same three fields that equals compares, so equal instances share a hash code and
     * collapse to one entry in hash sets.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serverName,paths,order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means a subclass instance never equals a ServicePathDto, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServicePathDto that = (ServicePathDto) o;
        return order == that.order
                && Objects.equals(serverName, that.serverName)
                && Objects.equals(paths, that.paths);
    }
}
