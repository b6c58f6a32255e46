/*
 * Exposes Contact documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Contact;

import java.util.UUID;

public class ContactsRepository extends MorphiaResourceRepository<Contact, UUID> {}
