// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (not the library): a data format; the stand-in's codecs speak JSON.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
