/*
 * Serves Note entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Note;

import java.util.UUID;

public class NotesRepository extends MorphiaResourceRepository<Note, UUID> {

}
