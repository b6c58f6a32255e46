/*
 * Shared helpers for the remote-agent SSH commands: credential checking, reducing a device to the
 * fields a client may see, writing bytes to a stream, and running a command's action. Each
 * command's run method delegates to handleExceptions. That method invokes commandAction, turns any
 * exception into an error message on the error stream, reports the exit code through the exit
 * callback, and closes the session on failure.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.ErrorEntityCreator;
import com.selleza.services.UserService;
import com.selleza.services.remoteAgent.requests.WithUsernameAndPassword;
import com.selleza.services.valdation.ValidationExceptionMapper;
import com.selleza.storage.entities.Device;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandCommons {
    private static final Logger logger = LoggerFactory.getLogger( CommandCommons.class );

    /**
     * A blank username or password fails before userService is called. Otherwise devices:create is
     * passed to userService together with the credentials.
     */
    public static boolean usernameAndPasswordCorrect( WithUsernameAndPassword up, UserService userService ) {
        return StringUtils.isNotBlank( up.getUsername() ) && StringUtils.isNotBlank( up.getPassword() )
                && userService.loginAndPasswordAreCorrect( up.getUsername(), up.getPassword(), "devices:create" );
    }
    
    /**
     * A null device gives an empty map. Otherwise the device is converted to a map, every key
     * other than id, createdAt, tags, deviceGroup and remoteConfig is dropped, and publicKey is
     * removed from the nested remoteConfig map. For example, id, a key such as name, and
     * remoteConfig holding publicKey come out as id plus remoteConfig without publicKey.
     */
    static Map<String, ?> deviceToJson( Device device, ObjectMapper objectMapper ) {
        if ( device == null ) {
            return Collections.emptyMap();
        }
        Set<String> allowedDeviceProperties = new HashSet<>( Arrays.asList( "id", "createdAt", "tags",
                "deviceGroup", "remoteConfig" ) );
        Map<String, ?> convertedDevice = objectMapper.convertValue( device, HashMap.class );
        Map<String, ?> filteredMap = convertedDevice.entrySet().stream()
            .filter( e -> allowedDeviceProperties.contains( e.getKey() ) )
            .collect( Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue ) );
        Map<String, ?> remoteConfig = (Map<String, ?>) filteredMap.get( "remoteConfig" );
        if ( remoteConfig != null ) {
            remoteConfig.remove( "publicKey" );
        }
        return filteredMap;
    }

    static void writeTo( String message, OutputStream errorStream )
    {
        // Uses the platform default charset.
        writeTo( message.getBytes(), errorStream );
    }

    static void writeTo( byte[] response, OutputStream out )
    {
        try
        {
            // Write failures are logged and swallowed, so callers cannot tell that the client
            // missed the message.
            out.write( response );
            out.flush();
        }
        catch ( IOException exception )
        {
            logger.warn( "Cannot write answer to client.", exception );
        }
    }

    static void handleExceptions( OutputStream errorStream, ObjectMapper objectMapper, CommandClosingSession command,
            Logger logger ) {
        // Stays 0 when the action returns normally.
        int exitCode = 0;
        try {
            command.commandAction().run();
        } catch ( ConstraintViolationException exception ) {
            try
            {
                ErrorEntity errorEntity = ValidationExceptionMapper.getErrorEntity( exception );
                writeTo( objectMapper.writer().writeValueAsBytes( errorEntity ), errorStream );
            }
            catch ( Exception e )
            {
                logger.debug( "Cannot generate JSON error response.", e );
                writeTo( "Request incorrect.\n" + exception.getMessage() + "\n", errorStream );
            }
            exitCode = 3;
        } catch ( Exception exception ) {
            // Exceptions that implement ErrorEntityCreator send their ErrorEntity as JSON with
            // exit code 6. If that JSON cannot be built, or the exception is of any other kind, a
            // generic text message is sent with exit code 5, and the details go only to the server
            // log.
            if ( exception instanceof ErrorEntityCreator ) {
                logger.debug( "Cannot execute the command.", exception );
                try
                {
                    writeTo( objectMapper.writeValueAsBytes( ( (ErrorEntityCreator) exception ).createErrorEntity() ), errorStream );
                    exitCode = 6;
                }
                catch ( JsonProcessingException e )
                {
                    logger.warn( "Cannot generate the answer.", e );
                    writeTo( "Cannot generate the answer. Check server logs.\n", errorStream );
                    exitCode = 5;
                }
            } else {
                logger.warn( "Cannot generate the answer.", exception );
                writeTo( "Cannot generate the answer. Check server logs.\n", errorStream );
                exitCode = 5;
            }
        } finally {
            // The callback may be null, so it is checked before the exit code is reported.
            if ( command.getExitCallback() != null ) {
                command.getExitCallback().onExit( exitCode );
            }
            if ( exitCode != 0 ) {
                // close(true) closes the session immediately. On success the session is left to
                // the command, which may close it itself or leave it open.
                command.getServerSession().close( true );
            }
        }
    }
}
