package com.selleza.services.dto

import com.selleza.storage.entities.Device
import org.apache.commons.lang3.StringUtils
import scala.language.implicitConversions

object RichOsVersion 
{
    /**
     * Being implicit, this lets a Device be passed wherever a RichOsVersion is expected. It throws
     * if the device or its version is null.
     */
    implicit def apply(device: Device): RichOsVersion = 
    {
        if(device != null && device.getOsVersion != null)
            RichOsVersion(device.getOsVersion)
        else
            throw new IllegalArgumentException("Device and its version cannot be null!")
    }

    implicit def apply(versionString: String): RichOsVersion =
    {
        if(StringUtils.isBlank(versionString))
            throw new IllegalArgumentException("Version must be specified, cannot be null or blank!")
        else if ("ver. unknown".equals(versionString))
            UnknownVersion()
        // version strings have at least X.X format, so min. 1 dot char version string
        else if(StringUtils.countMatches(versionString, '.') < 1)
            throw new IllegalArgumentException(s"Version [$versionString] should contain at least major and minor.")
        else 
        {
            val parts = versionString.split("\\.", 3)

            // A leading dot such as ".5" leaves parts(0) empty and fails here.
            val major = try { parts(0).toInt }
            catch 
            {
                case e: Exception => throw new IllegalArgumentException(s"Cannot parse major [${parts(0)}], not a number")
            }
            var minor = 0
            var patch: Option[Int] = None
            var remainder: Option[String] = None

            if(parts.length < 3) // only major and minor present
            {
                try
                    minor = parts(1).toInt
                catch
                {
                    case e: Exception => {
                        val digits = parts(1).takeWhile(_.isDigit)
                        val nonDigits = parts(1).dropWhile(_.isDigit)

                        // If the minor has no leading digit, digits is empty and toInt throws
                        // NumberFormatException, which is an IllegalArgumentException. For
                        // example, "12.1-RELEASE" gives minor 1 and remainder Some("-RELEASE").
                        minor = digits.toInt
                        remainder = Some(nonDigits)
                    }
                }
            }
            else // all three present
            {
                try
                    minor = parts(1).toInt
                catch
                {
                    case e: Exception => throw new IllegalArgumentException(s"Cannot parse minor [${parts(1)}], not a number")
                }

                try 
                {
                    patch = Some(parts(2).toInt)
                    remainder = if(parts.length > 3) Some(parts(3)) else None
                }
                catch 
                {
                    case e: Exception => 
                    {
                        val digits = parts(2).takeWhile(_.isDigit)
                        patch = if(digits.isEmpty) None else Some(digits.toInt)
                        // For example, "11.2.1_3" gives patch Some(1) and remainder Some("_3").
                        // "13.0.p1" gives patch None and remainder Some("p1").
                        remainder = Some(parts(2).dropWhile(_.isDigit))
                    }
                }
            }

            OsVersion(major, minor, patch, remainder)
        }
    }
}
/**
 * Sealed, so UnknownVersion and OsVersion are the only cases to match.
 */
sealed trait RichOsVersion

/**
 * Unknown OS version
 */
case class UnknownVersion() extends RichOsVersion

/**
 * Parsed OS version
 *  
 * @param major major part of the version number
 * @param minor minor part of version number
 * @param patch patch (micro, release) part of version number
 * @param remainder any string that can be after patch version, excluding dtos that starts with digit
 * (like FreeBSD's _1 or _3 appendixes)
 */
case class OsVersion(major: Int, minor: Int, patch: Option[Int] = None, remainder: Option[String] = None) extends RichOsVersion
{
    /**
     * Check if this version number is before or equal given argument. Versions are compared numerically starting from major.
     * Modifiers (after patch number) are not compared.
     * 
     * @param that Version to compare with
     * @return True if before or equal given version, false otherwise
     */
    def isBeforeOrEqual(that: OsVersion): Boolean = 
    {
        (major < that.major) || ((major == that.major) && (minor < that.minor)) || // major.minor less than
        ((major == that.major) && (minor == that.minor) && // or major.minor equal and patch less than or equal or not a number
            (((patch.isEmpty && that.patch.isEmpty) || (patch.isDefined && that.patch.isDefined && patch.get <= that.patch.get))))
        // TODO: Modifiers/remainders
    }

    /**
     * Check if this version number is after or equal given argument. Versions are compared numerically starting from major.
     * Modifiers (after patch number) are not compared.
     * 
     * @param that Version to compare with
     * @return True if after or equal given version, false otherwise
     */
    def isAfterOrEqual(that: OsVersion): Boolean = 
    {
        (this.major > that.major) || ((this.major == that.major) && (this.minor > that.minor)) || // major.minor greater than
        ((this.major == that.major) && (this.minor == that.minor) && // or major.minor equal and patch greater than or equal or not a number
            (((this.patch.isEmpty && that.patch.isEmpty) || (this.patch.isDefined && that.patch.isDefined && this.patch.get >= that.patch.get))))
        // TODO: Modifiers/remainders
    }

    /**
     * Checks if this version is between min and max (inclusive). Throws an exception if max is not after or equal min.
     * 
     * @param min Minimum version
     * @param max Maximum version
     * @return True if this version is between min and max, false otherwise.
     */
    def isBetweenInclusive(min: OsVersion, max: OsVersion): Boolean =
    {
        // When major and minor are equal but only one side has a patch, neither comparison holds.
        // So min 1.0 with max 1.0.2 throws here.
        if(!max.isAfterOrEqual(min))
            throw new IllegalArgumentException(s"Min. version [$min] is after max. version [$max]?")
        this.isAfterOrEqual(min) && this.isBeforeOrEqual(max)
    }
}

object OsVersion 
{
    /**
     * This always sets patch to Some.
     */
    implicit def apply(major: Int, minor: Int, patch: Int): OsVersion = new OsVersion(major, minor, Some(patch))
}
