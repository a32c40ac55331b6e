package com.zalmevel.teams.core.entity;

import java.io.Serializable;

/**
 * Id generator interface.
 *
 * @param <ID> the type parameter
 *
 */
public interface IdGenerator<ID extends Serializable> {

    /**
     * 生成Id.
     *
     * @return the id
     */
    ID generate();

}
