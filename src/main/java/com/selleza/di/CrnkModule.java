/*
 * Supplies Crnk's JSON:API layer with its repositories through Guice: configure adds every
 * repository class to one Multibinder set of Repository and binds the configured base URI, as a
 * string, under a name that matches one of Crnk's property keys. CrnkServiceDiscovery receives
 * that set by injection and hands it to Crnk when Crnk asks for Repository instances, so a
 * repository left out here is not offered to Crnk by that path. The MainConfiguration passed at
 * construction is read only inside configure, while the injector is being built.
 */
package com.selleza.di;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.rest.repositories.AliasCollectionsRepository;
import com.selleza.rest.repositories.AliasUpdateRequestsRepository;
import com.selleza.rest.repositories.AliasUpdatesRepository;
import com.selleza.rest.repositories.ConfigRestoreRequestsRepository;
import com.selleza.rest.repositories.ConfigRestoresRepository;
import com.selleza.rest.repositories.ConfigsRepository;
import com.selleza.rest.repositories.ConnectionAgentTokensRepository;
import com.selleza.rest.repositories.ContactsRepository;
import com.selleza.rest.repositories.DeviceGroupsRepository;
import com.selleza.rest.repositories.DeviceRebootRequestsRepository;
import com.selleza.rest.repositories.DeviceRebootsRepository;
import com.selleza.rest.repositories.DeviceUpdateChecksRepository;
import com.selleza.rest.repositories.DeviceUpdateRequestsRepository;
import com.selleza.rest.repositories.DeviceUpdatesRepository;
import com.selleza.rest.repositories.DevicesRepository;
import com.selleza.rest.repositories.FlatAliasUpdatesRepository;
import com.selleza.rest.repositories.FlatConfigRestoresRepository;
import com.selleza.rest.repositories.FlatConfigsRepository;
import com.selleza.rest.repositories.FlatDeviceRebootsRepository;
import com.selleza.rest.repositories.FlatDeviceUpdatesRepository;
import com.selleza.rest.repositories.FlatDevicesRepository;
import com.selleza.rest.repositories.FlatPerformanceChecksRepository;
import com.selleza.rest.repositories.FlatRulesUpdatesRepository;
import com.selleza.rest.repositories.FlatScheduledActionsRepository;
import com.selleza.rest.repositories.LatestRepository;
import com.selleza.rest.repositories.LogsRepository;
import com.selleza.rest.repositories.NotesRepository;
import com.selleza.rest.repositories.PerformanceChecksRepository;
import com.selleza.rest.repositories.PermissionRepository;
import com.selleza.rest.repositories.RolesRepository;
import com.selleza.rest.repositories.RuleCollectionsRepository;
import com.selleza.rest.repositories.RulesUpdateRequestsRepository;
import com.selleza.rest.repositories.RulesUpdatesRepository;
import com.selleza.rest.repositories.ScheduledActionRequestsRepository;
import com.selleza.rest.repositories.ScheduledActionsRepository;
import com.selleza.rest.repositories.StatusRepository;
import com.selleza.rest.repositories.UiSettingsRepository;
import com.selleza.rest.repositories.UsersRepository;
import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import io.crnk.core.repository.Repository;

public class CrnkModule implements com.google.inject.Module {

    /**
     * Held from construction until configure runs; only its base URI is used.
     */
    private final MainConfiguration mainConfiguration;

    /**
     * Does not read the configuration yet, so a null argument only fails later, inside configure,
     * when getBaseUri is called.
     */
    public CrnkModule(MainConfiguration mainConfiguration) {
        this.mainConfiguration = mainConfiguration;
    }

    @Override
    public void configure(Binder binder) {
        // Guice merges every addBinding into a single Set<Repository>, also across other modules
        // that bind the same set, and iterates it in the order the bindings were added; each
        // element comes from a linked binding to the concrete class, so its constructor
        // dependencies are injected and its scope is whatever that class declares.
        Multibinder<Repository> repositoryMultibinder = Multibinder.newSetBinder(binder, Repository.class);
        // One line per repository class, each class listed once; this list is what Crnk later sees
        // through CrnkServiceDiscovery, so a new repository must be added here to reach Crnk that
        // way.
        repositoryMultibinder.addBinding().to(NotesRepository.class);
        repositoryMultibinder.addBinding().to(UsersRepository.class);
        repositoryMultibinder.addBinding().to(LogsRepository.class);
        repositoryMultibinder.addBinding().to(ConfigsRepository.class);
        repositoryMultibinder.addBinding().to(ConfigRestoresRepository.class);
        repositoryMultibinder.addBinding().to(ConfigRestoreRequestsRepository.class);
        repositoryMultibinder.addBinding().to(FlatConfigsRepository.class);
        repositoryMultibinder.addBinding().to(FlatConfigRestoresRepository.class);
        repositoryMultibinder.addBinding().to(DevicesRepository.class);
        repositoryMultibinder.addBinding().to(StatusRepository.class);
        repositoryMultibinder.addBinding().to(LatestRepository.class);
        repositoryMultibinder.addBinding().to(ContactsRepository.class);
        repositoryMultibinder.addBinding().to(DeviceUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(DeviceUpdateChecksRepository.class);
        repositoryMultibinder.addBinding().to(RolesRepository.class);
        repositoryMultibinder.addBinding().to(FlatDevicesRepository.class);
        repositoryMultibinder.addBinding().to(FlatDeviceUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(UiSettingsRepository.class);
        repositoryMultibinder.addBinding().to(PermissionRepository.class);
        repositoryMultibinder.addBinding().to(ScheduledActionsRepository.class);
        repositoryMultibinder.addBinding().to(AliasUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(AliasCollectionsRepository.class);
        repositoryMultibinder.addBinding().to(FlatAliasUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(FlatScheduledActionsRepository.class);
        repositoryMultibinder.addBinding().to(DeviceUpdateRequestsRepository.class);
        repositoryMultibinder.addBinding().to(AliasUpdateRequestsRepository.class);
        repositoryMultibinder.addBinding().to(ScheduledActionRequestsRepository.class);
        repositoryMultibinder.addBinding().to(DeviceGroupsRepository.class);
        repositoryMultibinder.addBinding().to(PerformanceChecksRepository.class);
        repositoryMultibinder.addBinding().to(FlatPerformanceChecksRepository.class);
        repositoryMultibinder.addBinding().to(ConnectionAgentTokensRepository.class);
        repositoryMultibinder.addBinding().to(DeviceRebootsRepository.class);
        repositoryMultibinder.addBinding().to(DeviceRebootRequestsRepository.class);
        repositoryMultibinder.addBinding().to(FlatDeviceRebootsRepository.class);
        repositoryMultibinder.addBinding().to(RulesUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(RulesUpdateRequestsRepository.class);
        repositoryMultibinder.addBinding().to(FlatRulesUpdatesRepository.class);
        repositoryMultibinder.addBinding().to(RuleCollectionsRepository.class);
        // Any injection point asking for a String named crnk.config.core.resource.domain receives
        // the base URI's string form; getBaseUri is called once, while the injector is built, so a
        // later change to the configuration object is not seen.
        binder.bind(String.class).annotatedWith(Names.named("crnk.config.core.resource.domain"))
                .toInstance(mainConfiguration.getBaseUri().toString());

    }

}
