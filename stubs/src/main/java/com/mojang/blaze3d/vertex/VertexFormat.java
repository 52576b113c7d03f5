// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named vertex layout: element names and byte sizes. */
public class VertexFormat {
	private final String name;
	private final List<String> elementNames;
	private final int vertexSize;

	public VertexFormat(String name, List<String> elementNames, int vertexSize) {
		this.name = name;
		this.elementNames = List.copyOf(elementNames);
		this.vertexSize = vertexSize;
	}

	public List<String> getElementAttributeNames() {
		return this.elementNames;
	}

	public int getVertexSize() {
		return this.vertexSize;
	}

	@Override
	public String toString() {
		return "VertexFormat[" + this.name + "]";
	}

	public enum IndexType {
		SHORT(2),
		INT(4);

		public final int bytes;

		IndexType(int bytes) {
			this.bytes = bytes;
		}

		public static IndexType least(int indexCount) {
			return (indexCount & -65536) != 0 ? INT : SHORT;
		}
	}
}
