/*
 * Stand-in for Android's MemoryMappedFileDataSource under Robolectric. Android maps the APK into a
 * DirectByteBuffer through a constructor that the JDK keeps private, so APK signature checks fail
 * there. This shadow, registered in robolectric.properties, reads the same range of the file into
 * a heap buffer and hands it to the digester.
 */
package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApk {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Not closed: the channel shares the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining())
            if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException();
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
