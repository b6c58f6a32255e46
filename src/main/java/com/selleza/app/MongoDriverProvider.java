package com.selleza.app;

import com.selleza.app.configuration.MongoMinimumConfiguration;
import com.selleza.storage.converters.AddressCollectionCodec;
import com.selleza.storage.converters.AliasChangeCodec;
import com.selleza.storage.converters.AliasCodec;
import com.selleza.storage.converters.AliasCollectionSynchronizationOptionsCodec;
import com.selleza.storage.converters.AliasOrRuleUpdateFailureCodec;
import com.selleza.storage.converters.DurationCodec;
import com.selleza.storage.converters.InetAddressCodec;
import com.selleza.storage.converters.InternetAddressCodec;
import com.selleza.storage.converters.ProtosCodec;
import com.selleza.storage.converters.RSAEdDSAPublicKeyCodec;
import com.selleza.storage.converters.RuleChangeCodec;
import com.selleza.storage.converters.RuleCodec;
import com.selleza.storage.converters.RuleCollectionSynchronizationOptionsCodec;
import com.selleza.storage.converters.RuleModificationCodec;
import com.selleza.storage.converters.SecretCodec;
import com.selleza.storage.converters.SourceDestCodec;
import com.selleza.storage.converters.StatusParamsCodec;
import com.selleza.storage.converters.TagCodec;
import com.selleza.storage.converters.UrlAddressCollectionCodec;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.bson.UuidRepresentation;
import org.bson.codecs.IterableCodec;
import org.bson.codecs.MapCodec;
import org.bson.codecs.UuidCodec;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Provides MongoClient driver instance for MongoDB access. Instance is created once, in synchronized manner,
 * see {@link #getInstance(MongoMinimumConfiguration)}, and shared afterwards.
 */
public class MongoDriverProvider {

    private static final Object LOCK = new Object();
    private static volatile MongoClient INSTANCE;

    /**
     * Checks driver instance, creates if missing. Instance can be only initialized in synchronized manner, via this
     * method only.
     * @param config SelleZa Mongo config.
     * @return The driver instance.
     */
    public static MongoClient getInstance(MongoMinimumConfiguration config) {
        // This is double-checked locking. The field is volatile, so another thread cannot see the reference
        // before the client is fully built; the client is built only once under LOCK.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = createMongoClient(config);
                }
            }
        }
        return INSTANCE;
    }

    private static MongoClient createMongoClient(MongoMinimumConfiguration config) {
        // Necessary to have UUID inserted correctly according to specifications
        UuidCodec uuidCodec = new UuidCodec(UuidRepresentation.STANDARD);
        CodecRegistry uuidRegistry = CodecRegistries.fromCodecs(uuidCodec);

        // Default codecs first, then the application's own codecs.
        CodecRegistry defaultCodecRegistry = MongoClientSettings.getDefaultCodecRegistry();
        CodecRegistry dfmCodecRegistry = createLocalCodecRegistry(config.getEncryptionPassword(),
                config.isEncryptionCachingEnabled(),
                defaultCodecRegistry);
        // Registry order decides which codec wins for a class: the UUID codec first, then the
        // defaults, then the local codecs. A local codec for a class the defaults already handle
        // would never be used.
        CodecRegistry codecRegistry = CodecRegistries.fromRegistries(uuidRegistry, defaultCodecRegistry, dfmCodecRegistry);

        MongoClientSettings settings = MongoClientSettings.builder()
                .codecRegistry(codecRegistry)
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .applyConnectionString(new ConnectionString(config.getMongoClientUri()))
                .build();
        return MongoClients.create(settings);
    }

    /**
     * Creates codec registry with the application's own codecs.
     * @return Created registry.
     */
    private static CodecRegistry createLocalCodecRegistry(Character[] encryptionPassword, boolean useCaching, CodecRegistry defaultCodecRegistry) {
        // The cast assumes the default registry returns an IterableCodec for Iterable.
        IterableCodec iterableCodec = (IterableCodec) defaultCodecRegistry.get(Iterable.class);
        ProtosCodec protosCodec = new ProtosCodec(iterableCodec);
        RuleModificationCodec ruleModificationCodec = new RuleModificationCodec();
        SourceDestCodec sourceDestCodec = new SourceDestCodec();
        // The alias and rule codecs are built once and shared with the change codecs, and the
        // shared sub-codecs are also registered directly.
        AliasCodec aliasCodec = new AliasCodec(new AddressCollectionCodec(), new UrlAddressCollectionCodec(), protosCodec);
        RuleCodec ruleCodec = new RuleCodec(ruleModificationCodec, sourceDestCodec);
        // The encryption password and caching flag are fixed at client creation. Changing them
        // needs a new client, because the instance is kept for the life of the process.
        return CodecRegistries.fromCodecs(new SecretCodec(encryptionPassword, useCaching), new DurationCodec(),
                new TagCodec(), new InetAddressCodec(), new InternetAddressCodec(), new RSAEdDSAPublicKeyCodec(),
                new StatusParamsCodec((MapCodec)new MapCodec(defaultCodecRegistry).withUuidRepresentation(UuidRepresentation.STANDARD)),
                aliasCodec, new AliasCollectionSynchronizationOptionsCodec(),
                new AliasChangeCodec(aliasCodec), new AliasOrRuleUpdateFailureCodec(),
                ruleCodec, ruleModificationCodec, sourceDestCodec, new RuleChangeCodec(ruleCodec), new RuleCollectionSynchronizationOptionsCodec());
    }

}
