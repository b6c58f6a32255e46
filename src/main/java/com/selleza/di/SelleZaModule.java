/*
 * Wires the application's services into Guice. configure first opens the MongoDB client and builds
 * a Morphia datastore with its indexes, then binds service interfaces, strategy factories and the
 * task factory to their implementations, and fills a set of Guava Services whose members depend on
 * configuration switches. provideServiceManager wraps that set in one ServiceManager, so
 * everything added to the set is started and stopped as a group by whatever drives the manager.
 * Because the database work runs inside configure, building the injector already needs a reachable
 * database.
 */
package com.selleza.di;

import com.selleza.app.MongoDriverProvider;
import com.selleza.app.configuration.MailServiceConfiguration;
import com.selleza.app.configuration.MainConfiguration;
import com.selleza.services.AliasesService;
import com.selleza.services.AliasesServiceImpl;
import com.selleza.services.BeatServiceImpl;
import com.selleza.services.CheckEmailSettingsService;
import com.selleza.services.CheckEmailSettingsServiceImpl;
import com.selleza.services.ConfigService;
import com.selleza.services.ConfigServiceImpl;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.ConnectionAddressServiceImpl;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceContactServiceImpl;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.DeviceLatestService;
import com.selleza.services.DeviceLatestServiceImpl;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceServiceImpl;
import com.selleza.services.DeviceStatusService;
import com.selleza.services.DeviceStatusServiceImpl;
import com.selleza.services.DeviceTagService;
import com.selleza.services.DeviceTagServiceImpl;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.DeviceTaskServiceImpl;
import com.selleza.services.DeviceUpdateService;
import com.selleza.services.DeviceUpdateServiceImpl;
import com.selleza.services.EmailService;
import com.selleza.services.EmailServiceImpl;
import com.selleza.services.GoingBackToMainConnectionAddressServiceImpl;
import com.selleza.services.JcshSshServiceImpl;
import com.selleza.services.JwtService;
import com.selleza.services.JwtServiceImpl;
import com.selleza.services.LogService;
import com.selleza.services.LogServiceImpl;
import com.selleza.services.MaintenanceService;
import com.selleza.services.MaintenanceServiceImpl;
import com.selleza.services.PerformanceCheckService;
import com.selleza.services.PerformanceCheckServiceImpl;
import com.selleza.services.PerformanceStatsService;
import com.selleza.services.PerformanceStatsServiceImpl;
import com.selleza.services.PermissionsService;
import com.selleza.services.PermissionsServiceImpl;
import com.selleza.services.ProxyService;
import com.selleza.services.ProxyServiceImpl;
import com.selleza.services.RoleService;
import com.selleza.services.RoleServiceImpl;
import com.selleza.services.RrdService;
import com.selleza.services.RrdServiceImpl;
import com.selleza.services.RulesService;
import com.selleza.services.RulesServiceImpl;
import com.selleza.services.ScheduledActionsService;
import com.selleza.services.ScheduledActionsServiceImpl;
import com.selleza.services.ServiceControlService;
import com.selleza.services.ServiceControlServiceImpl;
import com.selleza.services.SettingsService;
import com.selleza.services.SettingsServiceImpl;
import com.selleza.services.SshService;
import com.selleza.services.StaleSshSessionsCleaningServiceImpl;
import com.selleza.services.SystemSettingsService;
import com.selleza.services.SystemSettingsServiceImpl;
import com.selleza.services.TwoFactorAuthService;
import com.selleza.services.TwoFactorAuthServiceImpl;
import com.selleza.services.UniqueConnectionAddressChecker;
import com.selleza.services.UniqueConnectionAddressCheckerImpl;
import com.selleza.services.UserService;
import com.selleza.services.UserServiceImpl;
import com.selleza.services.remoteAgent.ConnectionAgentCommandFactory;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsServiceImpl;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.services.remoteAgent.ConnectionAgentServiceImpl;
import com.selleza.services.remoteAgent.KeyService;
import com.selleza.services.remoteAgent.KeyServiceImpl;
import com.selleza.services.remoteAgent.TokenService;
import com.selleza.services.remoteAgent.TokenServiceImpl;
import com.selleza.services.remoteAgent.commands.AssistedSshCommandFactory;
import com.selleza.services.remoteAgent.commands.AssistedSshCommandFactoryImpl;
import com.selleza.services.strategies.AliasesUpdateStrategyFactory;
import com.selleza.services.strategies.AliasesUpdateStrategyFactoryImpl;
import com.selleza.services.strategies.OsUpdateStrategyFactory;
import com.selleza.services.strategies.OsUpdateStrategyFactoryImpl;
import com.selleza.services.strategies.RulesFetchStrategyFactory;
import com.selleza.services.strategies.RulesFetchStrategyFactoryImpl;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.selleza.services.strategies.RulesUpdateStrategyFactoryImpl;
import com.selleza.services.strategies.ServiceActionStrategyFactory;
import com.selleza.services.strategies.ServiceActionStrategyFactoryImpl;
import com.selleza.services.strategies.StatusCheckStrategyFactory;
import com.selleza.services.strategies.StatusCheckStrategyFactoryImpl;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactory;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactoryImpl;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.ViewCollection;
import com.selleza.tasks.TaskFactory;
import com.selleza.tasks.TaskFactoryImpl;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.mongodb.client.MongoClient;

import dev.morphia.Datastore;
import dev.morphia.DatastoreImpl;
import dev.morphia.Morphia;
import dev.morphia.mapping.MapperOptions;

import java.util.Set;

import javax.inject.Singleton;

import org.apache.sshd.server.command.CommandFactory;
import org.glassfish.jersey.server.validation.internal.InjectingConstraintValidatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependency injection module.
 */
public class SelleZaModule implements com.google.inject.Module {
    
    /**
     * Used only to warn when a configuration switch leaves a subsystem out.
     */
    private static final Logger logger = LoggerFactory.getLogger(SelleZaModule.class);

    /**
     * Every switch it holds is evaluated once, when configure runs, so changing it afterwards
     * alters no binding.
     */
    private final MainConfiguration mainConfiguration;

    /**
     * Stores the configuration without reading it, so a null here only fails once configure runs.
     */
    public SelleZaModule(MainConfiguration mainConfiguration) {
        this.mainConfiguration = mainConfiguration;
    }

    /**
     * Get a new datastore instance.
     *
     * @param mongoClient used to create a new datastore instance
     * @param mongoDbName used to create a new datastore instance
     * @return new datastore instance
     */
    public static Datastore getDatastore(final MongoClient mongoClient, final String mongoDbName) {
        // storeEmpties(true) makes Morphia write empty collections and maps into the document
        // instead of leaving such fields out.
        final MapperOptions options = MapperOptions.builder().storeEmpties(true).build();
        // Each call builds a new datastore; configure calls it once and shares the result.
        final Datastore datastore = Morphia.createDatastore(mongoClient, mongoDbName, options);
        // Maps the entity classes found by scanning Device's package; only entities mapped here
        // are visited by the index loop below.
        datastore.getMapper().mapPackageFromClass(Device.class);
        // indexes are ensured for every mapped entity except views
        datastore.getMapper().getMappedEntities().forEach(em -> {
            // The per-type ensureIndexes lets each entity be skipped on its own; the cast assumes
            // createDatastore returned a DatastoreImpl and throws ClassCastException otherwise.
            if (em.getAnnotation(ViewCollection.class) == null) {
                ((DatastoreImpl) datastore).ensureIndexes(em.getType());
            }
        });
        return datastore;
    }

    /**
     * Bindings here without an explicit scope give a new instance per injection unless the
     * implementation class declares a scope itself; those marked Singleton share one instance for
     * the whole injector.
     */
    @Override
    public void configure(Binder binder) {
        // Client and datastore are created while the injector is being built, before any binding
        // is used, and index creation runs at this point too.
        final MongoClient mongoClient = MongoDriverProvider.getInstance(mainConfiguration);
        final Datastore datastore = getDatastore(mongoClient, mainConfiguration.getMongoDatabase());

        // toInstance shares this one datastore with every class that injects Datastore; Guice
        // neither creates nor closes it.
        binder.bind(Datastore.class).toInstance(datastore);
        binder.bind(SshService.class).to(JcshSshServiceImpl.class);
        binder.bind(DeviceService.class).to(DeviceServiceImpl.class);
        binder.bind(ConfigService.class).to(ConfigServiceImpl.class);
        binder.bind(DeviceContactService.class).to(DeviceContactServiceImpl.class);
        binder.bind(DeviceTaskService.class).to(DeviceTaskServiceImpl.class);
        // Singleton, like JwtService, ConnectionAddressService, ConnectionAgentService,
        // CommandFactory, ConnectionAgentReservedPortsService and TokenService below; the scope is
        // attached to the interface key, so injecting the implementation class directly goes
        // through a separate binding.
        binder.bind(SettingsService.class).to(SettingsServiceImpl.class).in(Singleton.class);
        binder.bind(UserService.class).to(UserServiceImpl.class);
        binder.bind(RoleService.class).to(RoleServiceImpl.class);
        binder.bind(EmailService.class).to(EmailServiceImpl.class);
        binder.bind(DeviceUpdateService.class).to(DeviceUpdateServiceImpl.class);
        binder.bind(RrdService.class).to(RrdServiceImpl.class);
        binder.bind(LogService.class).to(LogServiceImpl.class);
        binder.bind(DeviceLatestService.class).to(DeviceLatestServiceImpl.class);
        binder.bind(DeviceStatusService.class).to(DeviceStatusServiceImpl.class);
        binder.bind(MaintenanceService.class).to(MaintenanceServiceImpl.class);
        binder.bind(PermissionsService.class).to(PermissionsServiceImpl.class);
        binder.bind(SystemSettingsService.class).to(SystemSettingsServiceImpl.class);
        binder.bind(ScheduledActionsService.class).to(ScheduledActionsServiceImpl.class);
        binder.bind(AliasesService.class).to(AliasesServiceImpl.class);
        binder.bind(ProxyService.class).to(ProxyServiceImpl.class);
        binder.bind(JwtService.class).to(JwtServiceImpl.class).in(Singleton.class);
        binder.bind(CheckEmailSettingsService.class).to(CheckEmailSettingsServiceImpl.class);
        binder.bind(DeviceGroupService.class).to(DeviceGroupServiceImpl.class);
        binder.bind(ServiceControlService.class).to(ServiceControlServiceImpl.class);
        binder.bind(DeviceTagService.class).to(DeviceTagServiceImpl.class);
        binder.bind(ConnectionAddressService.class).to(ConnectionAddressServiceImpl.class).in(Singleton.class);
        binder.bind(UniqueConnectionAddressChecker.class).to(UniqueConnectionAddressCheckerImpl.class);
        binder.bind(PerformanceCheckService.class).to(PerformanceCheckServiceImpl.class);
        binder.bind(PerformanceStatsService.class).to(PerformanceStatsServiceImpl.class);
        binder.bind(ConnectionAgentService.class).to(ConnectionAgentServiceImpl.class).in(Singleton.class);
        // Apache SSHD's CommandFactory is served by the connection agent's command factory, one
        // instance per injector.
        binder.bind(CommandFactory.class).to(ConnectionAgentCommandFactory.class).in(Singleton.class);
        binder.bind(ConnectionAgentReservedPortsService.class).to(ConnectionAgentReservedPortsServiceImpl.class).in(Singleton.class);
        binder.bind(KeyService.class).to(KeyServiceImpl.class);
        binder.bind(TokenService.class).to(TokenServiceImpl.class).in(Singleton.class);
        binder.bind(TwoFactorAuthService.class).to(TwoFactorAuthServiceImpl.class);
        binder.bind(RulesService.class).to(RulesServiceImpl.class);

        // mail configuration
        binder.bind(MailServiceConfiguration.class)
            .annotatedWith(Names.named("mailConfiguration"))
            .toInstance(mainConfiguration.getMailServiceConfiguration());

        // default services which are to be started by guava's ServiceManager
        final Multibinder<Service> serviceBinder = Multibinder.newSetBinder(binder, Service.class);
        // With periodic tasks disabled the beat service is left out of the set and only a warning
        // is logged; no other binding changes.
        if (!mainConfiguration.isPeriodicTasksDisabled()) {
            serviceBinder.addBinding().to(BeatServiceImpl.class);
        }
        else {
            logger.warn("Not starting periodic tasks subsystem so devices' data will not be updated automatically. "
                    + "Change your configuration if this is not what you are expecting.");
        }
        // Enabled mail sending adds EmailServiceImpl as a managed service; EmailService stays
        // bound either way, so callers still get an instance when sending is disabled.
        if (!mainConfiguration.getMailServiceConfiguration().isSendingEmailsDisabled()) {
            serviceBinder.addBinding().to(EmailServiceImpl.class);
        }
        else {
            logger.warn("Not starting e-mail subsystem so e-mails will not be sent. Change your configuration if this is not what you are expecting.");
        }
        // Added whatever the configuration holds; these set elements are built through their own
        // bindings, apart from the MaintenanceService and PermissionsService keys bound above.
        serviceBinder.addBinding().to(MaintenanceServiceImpl.class);
        serviceBinder.addBinding().to(PermissionsServiceImpl.class);

        // Only the sign is checked: a period of 0 or less keeps the cleaner out, while 5 adds
        // StaleSshSessionsCleaningServiceImpl.
        if (mainConfiguration.getCleanStaleSshSessionsEveryMinutes() > 0) {
            serviceBinder.addBinding().to(StaleSshSessionsCleaningServiceImpl.class);
        }

        // GoingBackToMainConnectionAddressServiceImpl is added only for a positive period; zero or
        // below leaves it out with no warning, unlike the two switches above.
        if (mainConfiguration.getTryGoingBackToMainConnectionAddressEveryMinutes() > 0) {
            serviceBinder.addBinding().to(GoingBackToMainConnectionAddressServiceImpl.class);
        }

        serviceBinder.addBinding().to(PerformanceCheckServiceImpl.class);
        // A positive port adds the connection agent as a managed service; port 0 or below leaves
        // it out, while ConnectionAgentService stays bound above.
        if (mainConfiguration.getConnectionAgentPort() > 0) {
            // The Singleton scope belongs to this set element's binding, so repeated injections of
            // the set reuse one element instance.
            serviceBinder.addBinding().to(ConnectionAgentServiceImpl.class).in(Singleton.class);
        }

        // The task and strategy factories are plain linked bindings to hand-written implementation
        // classes, unscoped here.
        binder.bind(TaskFactory.class).to(TaskFactoryImpl.class);
        binder.bind(OsUpdateStrategyFactory.class).to(OsUpdateStrategyFactoryImpl.class);
        binder.bind(VersionAndUpdatesCheckStrategyFactory.class).to(VersionAndUpdatesCheckStrategyFactoryImpl.class);
        binder.bind(AliasesUpdateStrategyFactory.class).to(AliasesUpdateStrategyFactoryImpl.class);
        binder.bind(StatusCheckStrategyFactory.class).to(StatusCheckStrategyFactoryImpl.class);
        binder.bind(ServiceActionStrategyFactory.class).to(ServiceActionStrategyFactoryImpl.class);
        binder.bind(AssistedSshCommandFactory.class).to(AssistedSshCommandFactoryImpl.class);
        binder.bind(RulesUpdateStrategyFactory.class).to(RulesUpdateStrategyFactoryImpl.class);
        binder.bind(RulesFetchStrategyFactory.class).to(RulesFetchStrategyFactoryImpl.class);
    }

    /**
     * Provides ServiceManager for starting all the registered services on application's startup.
     * 
     * @return ServiceManager or null if there aren't any services to manage
     */
    @Provides
    @Singleton
    ServiceManager provideServiceManager(Set<Service> services) {
        // An empty set yields null instead of a manager; otherwise all collected services go into
        // one ServiceManager, built once because of Singleton and shared by every caller. Guava
        // requires each service to be in NEW state when the manager is built, so set elements must
        // not be started elsewhere first.
        if (services.isEmpty()) {
            return null;
        }
        return new ServiceManager(services);
    }

    /**
     * Deliberately provides no InjectingConstraintValidatorFactory.
     */
    @Provides
    @Singleton
    InjectingConstraintValidatorFactory provideInjectingConstraintValidatorFactory() {
        // Providing this type explicitly stops Guice from creating one through a just-in-time
        // binding.
        return null;
    }

}
