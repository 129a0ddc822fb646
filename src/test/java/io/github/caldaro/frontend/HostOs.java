package io.github.caldaro.frontend;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotLinkException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of android.system.Os that Robolectric leaves out: on a device the OS makes and
 * reads symbolic links, under Robolectric symlink does nothing, readlink gives null and lstat
 * follows links. This does them on this machine. Registered for every run in
 * robolectric.properties. It takes the place of Robolectric's own shadow of Os, so that shadow's
 * two members, sysconf and lseek, are handed on to it.
 */
@Implements(Os.class)
public class HostOs {
    @Implementation
    protected static void symlink(String target, String link) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected static String readlink(String link) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(link)).toString();
        } catch (IOException e) {
            throw errno("readlink", e);
        }
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(
                    Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS);
            return new StructStat(number(a, "dev"), number(a, "ino"), (int) number(a, "mode"),
                    number(a, "nlink"), (int) number(a, "uid"), (int) number(a, "gid"),
                    number(a, "rdev"), number(a, "size"), seconds(a, "lastAccessTime"),
                    seconds(a, "lastModifiedTime"), seconds(a, "ctime"), 4096,
                    (number(a, "size") + 511) / 512);
        } catch (IOException e) {
            throw errno("lstat", e);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf",
                ClassParameter.from(int.class, name));
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek",
                ClassParameter.from(FileDescriptor.class, fd),
                ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }

    private static long number(Map<String, Object> attributes, String name) {
        return ((Number) attributes.get(name)).longValue();
    }

    private static long seconds(Map<String, Object> attributes, String name) {
        return ((FileTime) attributes.get(name)).toMillis() / 1000;
    }

    /** The errno the OS gives for what java.nio reports. */
    private static ErrnoException errno(String call, IOException e) {
        int errno = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : e instanceof NotLinkException ? OsConstants.EINVAL
                : e instanceof AccessDeniedException ? OsConstants.EACCES : OsConstants.EIO;
        return new ErrnoException(call, errno, e);
    }
}
