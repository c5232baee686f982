/*
 * Bootstraps the home service process. It builds a ComponentManager whose attribute lookups fall
 * back to a loaded ProxyConfig, then instantiates the product and the service registry.
 * startServer publishes proxy attributes, instantiates the components in a fixed order, starts
 * them, stamps the stored security settings, and schedules license checks and filter-list updates
 * on MutualizedTimer. shutdown destroys all components, discards the timer and records an exit
 * code once; later calls and the JVM shutdown hook reuse that code. Subclasses swap component
 * classes through the protected getter and registration methods.
 */
package com.b.home;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MutualizedTimer;
import com.ralmelix.common.util.options.OptionParser;
import com.ralmelix.common.util.options.OptionSpec;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.UserProvider;
import com.ralmelix.livemark.home.admin.KillerComponent;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.TimeQuotaService;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.TimeQuotaThread;
import com.ralmelix.livemark.home.admin.ProviderFactory;
import com.ralmelix.livemark.home.admin.net.SecuritySettings;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.ralmelix.livemark.proxy.ProxyServer;
import com.ralmelix.livemark.service.ProductInfo;
import com.b.component.ComponentManager;
import com.b.component.AttributeStore;
import com.platform.home.data.db.ActivityDatabase;
import com.b.store.h2.EncryptedH2Database;
import com.b.store.h2.ArchiveSettings;
import com.garvivel.home.DesktopMessageService;
import com.app.home.service.RenewService;
import com.app.home.service.RegisterService;
import com.app.home.system.ProxyManager;
import com.app.service.config.ServiceRegistry;
import com.app.service.config.ServiceResources;
import com.platform.home.service.FloatService;
import com.framework.entity.persistence.PersistenceMapper;
import com.garvivel.product.BindingResolver;
import com.garvivel.product.LogConfigurator;
import com.garvivel.product.ProductBase;
import com.garvivel.product.edition.EditionService;
import com.garvivel.product.edition.UpdatePreferences;
import com.app.client.product.update.SoftwareUpdater;
import com.b.proxy.ProxyConstants;
import com.b.proxy.ProxyHandler;
import com.b.proxy.ProxyService;
import com.b.util.Version;

import java.util.Arrays;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jni.com.garvivel.engine.XolFile;

import org.slf4j.Logger;

public class HomeServer {

    protected static final Logger LOG = ServiceResources.LOG;

    private final ComponentManager componentManager;

    private final ProxyConfig proxyConfig;

    /**
     * Stays null until shutdown runs; a non-null value blocks a restart and makes shutdown return
     * early.
     */
    private Integer exitCode;

    private final ProductBase product;

    private final ServiceRegistry serviceRegistry;


    /**
     * Set by configureAdminSettings during startServer, as is settings; getServiceStatus needs
     * both.
     */
    private TimeQuotaService adminManager;

    private SecuritySettings settings;

    /**
     * Assigned only after initContainer has started all components.
     */
    protected UpdatePreferences updatePreferences;

    /**
     * Creation of the inner {@link ComponentManager}.<br>
     * An attribute is first looked up in the attribute store; if it is not
     * found there, it is read from the {@link ProxyConfig}.
     */
    private ComponentManager createComponentManager() {
        return new ComponentManager( new AttributeStore() {

            @Override
            public Object getAttribute( String key ) {
                Object result = super.getAttribute( key );
                if( result == null ) {
                    // Reads the proxyConfig field at lookup time, so the fallback works even
                    // though the field is assigned after this manager is built.
                    result = proxyConfig.getObject( key );
                }
                return result;
            }
        } );
    }

    private static ProxyConfig createProxyConfig(String configFile) {
        ProxyConfig config = new ProxyConfig();
        // A null configFile selects the default config file name before the path is resolved.
        config.loadFrom( ProxyConfig.resolveFile(configFile!=null?configFile:"livemark.cfg"));
        return config;
    }

    protected HomeServer(@NonNull Class<? extends ProductBase> clazzProduct,
                         Class<? extends ServiceRegistry> servicesFactory,
                         String configFile) {
        this(clazzProduct, servicesFactory, createProxyConfig(configFile));
    }

    protected HomeServer(@NonNull Class<? extends ProductBase> clazzProduct,
                         Class<? extends ServiceRegistry> servicesFactory,
                         ProxyConfig proxyConfig) {

        // The manager is created before proxyConfig is assigned, which is harmless because no
        // attribute is looked up until after the assignment.
        this.componentManager = createComponentManager();
        assert proxyConfig != null;
        this.proxyConfig = proxyConfig;
        // Storing the config under its class name lets components fetch it as an attribute.
        componentManager.setAttribute( ProxyConfig.CLASS_NAME, proxyConfig );

        // The product comes first because createProduct also initializes MutualizedTimer, which
        // later scheduling relies on.
        product = createProduct(clazzProduct);
        serviceRegistry=(ServiceRegistry) componentManager.instantiateComponent(servicesFactory).getComponent();
    }

    public ComponentManager getComponentManager() {
        return componentManager;
    }

    /**
     * Startup of all the services required by Livemark.
     */
    protected void startServer() {
        // Sanity check
        if( exitCode != null )
            throw new IllegalStateException( "Cannot restart Service" );

        LOG.debug( "Startup" );
        // The hook halts with shutdown's code only when nothing has set exitCode, which means the
        // JVM is exiting without an earlier shutdown call.
        Runtime.getRuntime().addShutdownHook( new Thread() {
            @Override
            public void run() {
                // When stopped by a signal (SIGTERM), the process ends with the shutdown's exit code.
                if( exitCode == null )
                    Runtime.getRuntime().halt( shutdown( null ) );
            }
        } );

        try {
            // Attributes are published before registerComponents, so they are already present when
            // components are instantiated.
            publishProxyConfig( proxyConfig );

            registerComponents();

            // The product starts before initContainer starts every registered component.
            product.start();

            initContainer();

            // Must follow initContainer and precede configureAdminSettings, which reads
            // updatePreferences.
            this.updatePreferences=componentManager.getComponent(UpdatePreferences.class);

            configureAdminSettings(product);

            // updatePreferences is passed as the EditionService whose session checks the license.
            scheduleLicenseCheck( updatePreferences );

            createAdminService();

            scheduleListsUpdater();
        } catch( Exception e ) {
            // shutdown(e) sets exitCode to 1 before System.exit runs, so the shutdown hook sees a
            // non-null code and does not halt a second time.
            e.printStackTrace( System.err );
            System.exit( shutdown( e ) );
        }
    }

    /**
     * Start all layers of these  services group.
     */
    protected void initContainer() {
        componentManager.startAll();
    }

    /**
     * Stamps the stored settings, those updatePreferences answers from, with the edition and
     * product id; getServiceStatus depends on adminManager and settings set here.
     */
    private void configureAdminSettings(@NonNull ProductBase product) {
        // Runs after initContainer, so the component is already started when its settings are
        // saved.
        adminManager = componentManager.getComponent(TimeQuotaService.class);
        settings = updatePreferences.getSecuritySettings();
        settings.setVersion(product.getEdition());
        settings.setProduct(product.getProductId());
        adminManager.saveEntity(settings);
    }

    /**
     * Always throws after logging and reporting, so callers never continue past it.
     */
    protected void handleFailure( String message, Throwable e ) {
        LOG.error( message, e );
        updatePreferences.report( message, e );
        throw new FormattedException( message, e );
    }

    private ProductBase createProduct(Class<? extends ProductBase> clazzProduct ) {
        ProductBase result = (ProductBase) componentManager.instantiateComponent(clazzProduct).getComponent();
        LOG.debug( "Initializing for {}", result );
        MutualizedTimer.init( true );
        return result;
    }

    private void scheduleListsUpdater() {
        // The filter-list update is scheduled only when XolFile reports it is available.
        if( XolFile.isAvailable() ) {
            // The first run comes 5 minutes after startup, then one run every 24 × 60 × 60 =
            // 86,400 seconds, once a day; each list is updated only when the service returns it.
            MutualizedTimer.scheduleWithUnits( new TimerTask() {
                @Override
                public void run() {
                    LOG.info( "Init schedule for Acme Lists updater" );
                    UrlFilterService service = createUpdateService();
                    XolFile file = service.getWhiteList();
                    if( file != null )
                        file.update();

                    file = service.getBlackList();
                    if( file != null )
                        file.update();
                }
            }, 5, TimeUnit.MINUTES, 24 * 60 * 60, TimeUnit.SECONDS );
        }
    }

    private void scheduleLicenseCheck(@NonNull final EditionService editionService ) {
        LOG.debug( "init License Check timer" );
        Date dateStart = new Date();
        // The first check runs at the current time, then one every 12 hours, which is 43,200,000
        // ms.
        MutualizedTimer.scheduleAtWithPeriod( new TimerTask() {
            @Override
            public void run() {
                editionService.getSession().checkLicense();
            }
        }, dateStart, TimeUnit.HOURS.toMillis( 12 ) );
    }


    protected UrlFilterService createUpdateService() {
        return componentManager.getComponent( UrlFilterService.class );
    }

    private void registerProxyHandlers() {
        // Register proxyHandlers of provided services
        for( ProxyHandler proxyHandler : serviceRegistry.getProxyHandlers() )
            componentManager.addComponent( proxyHandler );
    }

    protected void registerComponents() {
        // Components are instantiated in this order, with the database group before the user
        // registry and the home group before the service and admin classes.
        componentManager.instantiateComponent( serviceRegistry.getClockClass());
        componentManager.instantiateComponent( getProviderClass() );
        componentManager.instantiateComponent( getMessageServiceClass() );
        componentManager.instantiateComponent( serviceRegistry.getBrowserClass() );
        registerDatabaseComponents( componentManager );
        componentManager.instantiateComponent( getUserRegistryClass() );
        componentManager.instantiateComponent( TimeQuotaService.class );
        componentManager.instantiateComponent( serviceRegistry.getHomeClass() );
        componentManager.instantiateComponent( ProxyManager.class );
        componentManager.instantiateComponent(serviceRegistry.getRuleClass());
        registerHomeComponents( componentManager );
        componentManager.instantiateComponent( serviceRegistry.getServiceClass());
        componentManager.instantiateComponent( serviceRegistry.getAdminClass() );
        // RenewService is added only when status reporting is enabled, and KillerComponent only
        // when updates are enabled.
        if( product.isStatusReportEnabled() )
            componentManager.instantiateComponent( RenewService.class );

        componentManager.instantiateComponent( SoftwareUpdater.class );
        componentManager.instantiateComponent( RegisterService.class );

        if( product.isUpdateEnabled() )
            componentManager.instantiateComponent( KillerComponent.class );

        // Proxy handlers from the registry are added after all instantiated components.
        registerProxyHandlers();

        // The registry configures the manager last, after every component above has been added.
        serviceRegistry.configure(componentManager);
    }

    /**
     * Register the activity and persistence components.
     */
    protected void registerDatabaseComponents( ComponentManager componentManager ) {
        componentManager.instantiateComponent( EncryptedH2Database.class );
        componentManager.instantiateComponent( ArchiveSettings.class );
        componentManager.instantiateComponent( ActivityDatabase.class );
        componentManager.instantiateComponent( PersistenceMapper.class );
    }

    /**
     * Register the components for Livemark at Home.
     */
    protected void registerHomeComponents( ComponentManager componentManager ) {
        componentManager.instantiateComponent( ErrorPages.class );
        // This is the LRU category cache from this package; the fully qualified one below is the
        // HTTPS proxy.
        componentManager.instantiateComponent( ProxyService.class );

        componentManager.instantiateComponent( FilteringService.class );
        // Both admin classes depend on this same flag, and TimeRestrictionManager is instantiated
        // between them in either case.
        if( product.isAdminEnabled() )
            componentManager.instantiateComponent( getAdminNodeClass() );

        componentManager.instantiateComponent( TimeRestrictionManager.class );

        if( product.isAdminEnabled() )
            componentManager.instantiateComponent( getAdminRouterClass() );

        componentManager.instantiateComponent( serviceRegistry.getPolicyClass() );

        componentManager.instantiateComponent( DownloadBlockerManager.class );

        componentManager.instantiateComponent( ReportingService.class );

        componentManager.instantiateComponent( ProxyServer.class );
        // The HTTPS (CONNECT) proxy on the alternate address
        componentManager.instantiateComponent( com.app.service.proxy.ProxyService.class );

        componentManager.instantiateComponent( getFloatClass() );
    }


    protected Class<? extends UserRegistry> getUserRegistryClass() {
        return UserRegistry.class;
    }

    protected Class<? extends UserProvider> getProviderClass() {
        return ProviderFactory.getProviderClass();
    }
    protected Class<? extends FloatService> getFloatClass() {
        return FloatService.class;
    }
    protected Class<? extends DesktopMessageService> getMessageServiceClass() {
        return DesktopMessageService.class;
    }


    protected Class<? extends QuotaTracker> getAdminNodeClass() {
        return QuotaTracker.class;
    }

    protected Class<? extends TimeQuotaThread> getAdminRouterClass() {
        return TimeQuotaThread.class;
    }

    protected UrlFilterService createAdminService() {
        return componentManager.getComponent( UrlFilterService.class );
    }


    public final ProductInfo.ServiceStatus getServiceStatus() {
        // When a matching stored entity is found it replaces the cached settings; otherwise the
        // last known settings answer.
        SecuritySettings newState = adminManager.findMatching(settings);
        if( newState != null ) {
            settings = newState;
        }
        return settings.getServiceStatus();
    }


    /**
     * Shuts down all components and returns the exit code.
     */
    public int shutdown( Exception cause ) {
        // A repeat call returns the first exit code without destroying anything again.
        if( exitCode != null )
            return exitCode;

        LOG.debug( "Shutdown" );
        // Components are destroyed before the timer is discarded.
        componentManager.destroyAll();
        MutualizedTimer.discard();

        // Any cause gives exit code 1; a null cause, as from the shutdown hook, gives 0.
        if( cause != null ) {
            LOG.error( "Shutdown error", cause );
            exitCode = 1;
        } else
            exitCode = 0;

        LOG.debug( "Exiting with code {}", exitCode );

        return exitCode;
    }

    private void publishProxyConfig( ProxyConfig proxyConfig ) {
        // Publishing service attributes:
        componentManager.setAttribute( ProxyConstants.TIMEOUT_PROPERTY, Long.valueOf( ProxyServer.ONE_MINUTE ) );

        // The proxy config is converted to a connection config for components that read this
        // property.
        componentManager.setAttribute( ProxyConstants.CONFIGURATION_PROPERTY, proxyConfig.toConnectionConfig() );

        // The content-type filter flag follows the product's telemetry setting.
        componentManager.setAttribute( ProxyConstants.FILTER_PROPERTY + ".contentType", product.isTelemetryEnabled() );

    }

    public static void main( String... args ) {
        LogConfigurator.configureLogging();
        if( LOG.isDebugEnabled() )
            LOG.debug( "Home startup start(" + Arrays.toString( args ) + ")" );

        String configFile=null;

        // Version takes no argument (short v); config takes one (short c).
        OptionSpec[] option = { new OptionSpec( "version", 0, null, 'v' ),
                new OptionSpec( "config", 1, null, 'c' )};

        OptionParser optionParser = new OptionParser("Livemark", args, option);
        // In strict mode, unknown options come back as unexpected codes and reach the default
        // branch.
        optionParser.setStrict(true);

        int curr;

        while ((curr = optionParser.next()) != -1) {
            switch (curr) {
                case 'v':
                    System.out.println(Version.getCurrent().describe());
                    // Printing the version does not stop startup; parsing goes on and the server
                    // still starts.
                    continue;
                case 'c':
                    configFile = optionParser.getArgument();
                    continue;
                default:
                    // printUsage exits the process with status 0, so the server never starts after
                    // an unknown option.
                    printUsage();
                    continue;
            }
        }

        // The ServiceRegistry implementation is resolved by binding name; the product uses the
        // default binding.
        Class<? extends ServiceRegistry> services = BindingResolver.findImplementation( "com.garvivel.ServiceEdition", ServiceRegistry.class );

        Class<? extends ProductBase> product = BindingResolver.findDefaultImplementation();
        new HomeServer( product, services, configFile ).startServer();
    }

    public static void printUsage() {
        System.out.println("Usage : \n\tLivemark [--version] [-c file]\n");
        System.out.println("\t--version  print the version in the console");
        System.out.println("\t--config=file, -c file  use this specified configuration file.");
        System.exit(0);
    }

}
