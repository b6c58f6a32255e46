/*
 * findAll builds the query in a fixed order: sort options, then filters, then the optional id
 * restriction, then paging. Paging counts the matching documents before the page is fetched. For
 * entities holding a device reference, both lookups restrict results to the current user's devices
 * and clear the device's sshConfig for callers lacking "devices:update". Subclasses override the
 * protected hooks to add checks or meta fields and call back into them. save, create and delete
 * always throw.
 */
package com.selleza.rest.repositories;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.gt;
import static dev.morphia.query.filters.Filters.gte;
import static dev.morphia.query.filters.Filters.in;
import static dev.morphia.query.filters.Filters.lt;
import static dev.morphia.query.filters.Filters.lte;
import static dev.morphia.query.filters.Filters.ne;
import static dev.morphia.query.filters.Filters.nin;

import com.selleza.services.DeviceGroupService;
import com.selleza.storage.entities.HasDeviceReference;
import com.selleza.storage.entities.Tag;
import com.google.common.collect.Iterables;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filter;
import dev.morphia.query.filters.Filters;

import io.crnk.core.queryspec.Direction;
import io.crnk.core.queryspec.FilterOperator;
import io.crnk.core.queryspec.FilterSpec;
import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.queryspec.SortSpec;
import io.crnk.core.repository.ResourceRepository;
import io.crnk.core.resource.list.DefaultResourceList;
import io.crnk.core.resource.list.ResourceList;
import io.crnk.core.resource.meta.DefaultPagedMetaInformation;
import io.crnk.core.resource.meta.MetaInformation;
import io.crnk.core.resource.meta.PagedMetaInformation;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only base repository backed by a Morphia datastore, translating crnk query specs
 * (filtering, sorting, paging) into Morphia queries.
 *
 * @param <ENTITY> Entity class, i.e. resource or resource's related field class
 */
@SuppressWarnings("squid:S2326")
public abstract class MorphiaResourceRepository<ENTITY, ID extends Serializable>
        implements ResourceRepository<ENTITY, ID> {

    private static final Logger logger = LoggerFactory.getLogger(MorphiaResourceRepository.class);

    /**
     * This is a pseudo-attribute: a filter whose first path element equals it becomes a MongoDB
     * text search on its string value.
     */
    public static final String FULL_TEXT_SEARCH = "full-text-search";
    /**
     * Primary strength compares base letters only, so case and accents are ignored.
     */
    public static final Collation COLLATION_ENGLISH = Collation.builder().collationStrength(CollationStrength.PRIMARY).locale("en")
            .build();
    /**
     * Resolved during construction from the first type argument of the subclass's direct
     * superclass; for example, NotesRepository yields Note.class. A subclass must therefore extend
     * this class directly with a concrete entity type.
     */
    private final Class<ENTITY> clazz = determineResourceClassType();

    /**
     * Set through setDatastore after construction; every lookup reads it, so injection must have
     * happened before the first request.
     */
    protected Datastore datastore;

    /**
     * Used to restrict queries to the current user's devices whenever the entity implements
     * HasDeviceReference.
     */
    @Inject
    private DeviceGroupService deviceGroupService;

    protected MorphiaResourceRepository() {
    }

    /**
     * Joins the path into a dotted field name; for example, [device, name] becomes "device.name".
     */
    protected static String attrPath(FilterSpec f) {
        return StringUtils.join(f.getAttributePath(), ".");
    }

    @Override
    public Class<ENTITY> getResourceClass() {
        return clazz;
    }

    @Override
    public ENTITY findOne(ID id, QuerySpec querySpec) {
        // Device-referencing entities are loaded under the device-group restriction, so an id
        // outside the user's devices yields null, just as a missing id does.
        if (HasDeviceReference.class.isAssignableFrom(clazz)) {
            Query<ENTITY> getByIdQuery = datastore.find(clazz).filter(eq("id", id));
            // The raw cast lets this generic query be passed to the service; "device" names the
            // entity field the restriction applies to.
            deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser((Query) getByIdQuery, "device");
            ENTITY entity = getByIdQuery.first();
            // The null check covers the not-found case. The sshConfig is cleared on the loaded
            // object only and is not written back.
            if (entity != null && !SecurityUtils.getSubject().isPermitted("devices:update")) {
                ((HasDeviceReference) entity).getDevice().setSshConfig(null);
            }
            return entity;
        }

        return datastore
                .find(clazz)
                .filter(eq("id", id))
                .first();
    }

    @Override
    public ResourceList<ENTITY> findAll(QuerySpec querySpec) {
        // An empty id collection adds no id condition, so this returns every entity that matches
        // the spec.
        return findAll(Collections.emptyList(), querySpec);
    }

    @Override
    public ResourceList<ENTITY> findAll(Collection<ID> ids, QuerySpec querySpec) {
        FindOptions options = new FindOptions();
        // Subclasses may supply a richer meta object here; paging fills in its total count later.
        PagedMetaInformation meta = getPagedMetaInformation();

        Query<ENTITY> query = datastore.find(clazz);

        // Sorting only fills options, but calling it first lets an overriding check throw before
        // any filter is built.
        addSortingToQuery(querySpec, options);
        addFilteringToQuery(querySpec, query);
        // Selected ids are added before the count, so the total respects the id restriction.
        addSelectedIdsToQuery(ids, query);
        // The count taken during paging also includes the device-group restriction added during
        // filtering.
        addPagingToOptionsAndMeta(querySpec, options, meta, query);

        // The database is queried only here, with the sort, skip and limit gathered in options.
        List<ENTITY> listOfEntities = query.iterator(options).toList();

        // Clears the referenced device's sshConfig on every returned entity when the caller lacks
        // "devices:update"; the change is not saved.
        if (HasDeviceReference.class.isAssignableFrom(clazz) && !SecurityUtils.getSubject().isPermitted("devices:update")) {
            listOfEntities.forEach(e -> ((HasDeviceReference) e).getDevice().setSshConfig(null));
        }

        // The meta holds a total count only when a limit was requested; links are left null.
        return new DefaultResourceList<>(listOfEntities, meta, null);
    }


    /**
     * Provides object to built PagedMetaInformation from. Use if you need to augment the object
     * with additional fields. Contents of this object will put in expected meta tag in response
     *
     * @return meta information object to populate
     */
    protected PagedMetaInformation getPagedMetaInformation() {
        // The plain default has only a total count; subclasses return a subtype to add fields.
        return new DefaultPagedMetaInformation();
    }

    /**
     * Writes are not supported: save, create and delete each throw NotImplementedException.
     */
    @Override
    public <S extends ENTITY> S save(S entity) {
        throw new NotImplementedException("saving not implemented");
    }

    @Override
    public <S extends ENTITY> S create(S entity) {
        throw new NotImplementedException("creating not implemented");
    }

    @Override
    public void delete(ID id) {
        throw new NotImplementedException("deleting not implemented");
    }

    @SuppressWarnings({"WeakerAccess"})
    @Inject
    void setDatastore(Datastore datastore) {
        this.datastore = datastore;
    }

    protected void addSelectedIdsToQuery(Iterable<ID> ids, Query<ENTITY> query) {
        // An empty iterable adds no condition. Otherwise the ids become an $in on "id"; for
        // example, [a, b] keeps only those two entities.
        if (!Iterables.isEmpty(ids)) {
            query.filter(Filters.in("id", ids));
        }
    }

    protected void addFilteringToQuery(QuerySpec querySpec, Query<ENTITY> query) {
        // Validation is off so that dotted paths taken from client attribute paths are not checked
        // against the entity mapping.
        query.disableValidation();
        if (querySpec != null && CollectionUtils.isNotEmpty(querySpec.getFilters())) {
            logger.trace("Received filters {}.", querySpec.getFilters());

            List<Filter> filters = new ArrayList<>();
            // A one-element array lets the lambda set the flag. Any ALLOR filter switches the
            // whole list to OR.
            boolean[] filterOr = {false};
            querySpec.getFilters().forEach(fs -> handleSingleFilter(fs, filters, filterOr));

            // With ALLOR present, the collected filters are joined by OR; for example, name EQ a,
            // ALLOR, type EQ b matches either condition. Otherwise all filters are passed together
            // and must all hold. If only ALLOR was given, the list is empty and no filter is
            // added.
            if (filterOr[0] && !filters.isEmpty()) {
                query.filter(Filters.or(filters.toArray(Filter[]::new)));
            } else {
                query.filter(filters.toArray(Filter[]::new));
            }
        }

        // The device restriction is added outside the OR, so it always applies on top of the
        // client filters.
        if (HasDeviceReference.class.isAssignableFrom(clazz)) {
            deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser((Query) query, "device");
        }
    }

    /**
     * Turns one crnk filter into Morphia filters appended to the list. Combinations that are not
     * supported throw a RuntimeException, which fails the whole request. An empty attribute path
     * throws on get(0).
     */
    protected void handleSingleFilter(FilterSpec f, List<Filter> filters, boolean[] filterOr) {
        String firstAttr = f.getAttributePath().get(0);

        //special handling for tags
        if (firstAttr.equalsIgnoreCase("tags")) {
            handleTagFiltering(f, filters);
            return;
        }

        // ALLOR adds no filter of its own and its value is ignored; it only sets the flag.
        if (f.getOperator().getName().equals("ALLOR")) {
            filterOr[0] = true;
        } else if (firstAttr.equals(FULL_TEXT_SEARCH)) {
            // The value must be a String; any other type fails the cast with ClassCastException.
            filters.add(Filters.text((String) f.getValue()));

        } else if (!(f.getValue() instanceof Collection)) {
            Object singleValue = f.getValue();
            if (f.getOperator().equals(FilterOperator.EQ)) {
                // For UUID values only the first path element is used; for example, [device, id]
                // compares the field "device" directly with the UUID.
                if (singleValue instanceof UUID) {
                    filters.add(eq(firstAttr, singleValue));
                } else {
                    filters.add(eq(attrPath(f), singleValue));
                }
            } else if (f.getOperator().equals(FilterOperator.NEQ)) {
                if (singleValue instanceof UUID) {
                    filters.add(Filters.ne(firstAttr, singleValue));
                } else {
                    filters.add(Filters.ne(attrPath(f), singleValue));
                }
            } else if (f.getOperator().equals(FilterOperator.LIKE)) {
                // The value is matched as literal text anywhere in the field, case-insensitively.
                filters.add(Filters.regex(attrPath(f)).pattern(Pattern.quote((String) singleValue)).caseInsensitive());
            } else if (singleValue instanceof Instant && (f.getOperator().equals(FilterOperator.GT) ||
                    f.getOperator().equals(FilterOperator.LT) ||
                    f.getOperator().equals(FilterOperator.GE) ||
                    f.getOperator().equals(FilterOperator.LE))) {
                if (f.getOperator().equals(FilterOperator.GT)) {
                    filters.add(gt(attrPath(f), singleValue));
                } else if (f.getOperator().equals(FilterOperator.LT)) {
                    filters.add(lt(attrPath(f), singleValue));
                } else if (f.getOperator().equals(FilterOperator.GE)) {
                    filters.add(gte(attrPath(f), singleValue));
                } else if (f.getOperator().equals(FilterOperator.LE)) {
                    filters.add(lte(attrPath(f), singleValue));
                }
            } else {
                logger.debug("Filtering not supported for expression {}", f);
                throw new RuntimeException("Filtering not supported for expression " + f);
            }
        } else {
            // The values are copied for index access. An empty collection makes get(0) throw
            // IndexOutOfBoundsException.
            List<Object> values = new ArrayList<>((Collection<Object>) f.getValue());
            Object firstValue = values.get(0);

            if (f.getOperator().equals(FilterOperator.EQ)) {
                // Only the first value's type is checked; for a path like [device, id] the $in
                // goes to "device", otherwise to the dotted path.
                if (is2ElemUuidPath(f, firstValue)) {   // works only with one level of nesting
                    filters.add(in(firstAttr, values));
                } else {
                    filters.add(in(attrPath(f), values));
                }
            } else if (f.getOperator().equals(FilterOperator.NEQ)) {
                if (is2ElemUuidPath(f, firstValue)) {
                    filters.add(nin(firstAttr, values));
                } else {
                    filters.add(nin(attrPath(f), values));
                }
            } else {
                logger.debug("Filtering not supported for expression {}", f);
                throw new RuntimeException("Filtering not supported for expression " + f);
            }
        }
    }

    /**
     * Tags are matched on tags.slug in lower case, whether the value is a single Tag or a Set of
     * them. Other operators or value types add no filter.
     */
    private void handleTagFiltering(FilterSpec f, List<Filter> filters) {
        Object value = f.getValue();

        if (value instanceof Tag) {
            if (f.getOperator().equals(FilterOperator.EQ)) {
                filters.add(eq("tags.slug", ((Tag) value).getValue().toLowerCase()));
            } else if (f.getOperator().equals(FilterOperator.NEQ)) {
                filters.add(ne("tags.slug", ((Tag) value).getValue().toLowerCase()));
            }
        } else if (value instanceof Set) {
            if (f.getOperator().equals(FilterOperator.EQ)) {
                filters.add(in("tags.slug",
                        ((Set<Tag>) value).stream().map(t -> t.getValue().toLowerCase()).collect(Collectors.toSet())));
            } else if (f.getOperator().equals(FilterOperator.NEQ)) {
                filters.add(nin("tags.slug",
                        ((Set<Tag>) value).stream().map(t -> t.getValue().toLowerCase()).collect(Collectors.toSet())));
            }
        }
    }

    /**
     * True only for a two-element path ending in "id" whose first value is a UUID; for example,
     * [device, id] with UUID values.
     */
    private boolean is2ElemUuidPath(FilterSpec f, Object firstValue) {
        return f.getAttributePath().size() == 2 && "id".equals(f.getAttributePath().get(1)) &&
                firstValue instanceof UUID;
    }

    protected void addSortingToQuery(QuerySpec querySpec, FindOptions options) {
        if (querySpec != null && CollectionUtils.isNotEmpty(querySpec.getSort())) {
            List<SortSpec> sorts = querySpec.getSort();
            // Sorts keep their request order, so the first SortSpec decides the primary ordering.
            Sort[] morphiaSort = sorts.stream().map(this::translateToMorphiaSort).toArray(Sort[]::new);
            options.sort(morphiaSort);
        }
    }

    protected Sort translateToMorphiaSort(SortSpec s) {
        String path = StringUtils.join(s.getAttributePath(), ".");
        // Any direction other than ASC sorts descending.
        if (s.getDirection() == Direction.ASC) {
            return Sort.ascending(path);
        }
        return Sort.descending(path);
    }

    protected void addPagingToOptionsAndMeta(QuerySpec querySpec, FindOptions options, MetaInformation meta, Query<ENTITY> query) {
        // Paging applies only when a limit is given; the offset is read together with it.
        if (querySpec != null && querySpec.getLimit() != null) {
            // Math.toIntExact throws ArithmeticException for limits or offsets beyond int range,
            // for example 3000000000.
            options.limit(Math.toIntExact(querySpec.getLimit()));
            options.skip(Math.toIntExact(querySpec.getOffset()));

            // The count ignores skip and limit, so it gives the total across all pages. Without a
            // limit, no count is taken and the total stays unset.
            if (meta instanceof PagedMetaInformation) {
                ((PagedMetaInformation) meta).setTotalResourceCount(query.count());
            }
        }
    }

    /**
     * If the direct superclass is not parameterized, the cast throws ClassCastException while the
     * subclass is being constructed.
     */
    private Class<ENTITY> determineResourceClassType() {
        return (Class<ENTITY>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

}
