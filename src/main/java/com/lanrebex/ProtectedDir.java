/*
 * Pairs a name with an optional directory path and defines equality on both: names must match
 * exactly, and paths match when either is null or when either, compared case-insensitively, is a
 * prefix of the other. hashCode uses only the name, so it stays consistent with this loose path
 * rule.
 */
package com.lanrebex;

final class ProtectedDir {
	private String name;
	
	private String protectedDir = null;
	
	public ProtectedDir(String nameIn, String protectedDirIn) {
		name = nameIn;
		if(protectedDirIn != null)
			protectedDir = protectedDirIn;
	}
	
	@SuppressWarnings("RedundantIfStatement")
    @Override public final boolean equals(Object object)
	{
		try {
			ProtectedDir protectedDir = (ProtectedDir) object;
			boolean nameMatches = false;
            boolean dirMatches = false;
			String otherProtected = protectedDir.protectedDir;
			String otherName = protectedDir.name;
			
			if(otherName.equals(name))
				nameMatches = true;
			
			// For example, "/A/b" and "/a" match because the lowercased "/a/b" starts with "/a".
			if(otherProtected != null && this.protectedDir != null) {
				if(!otherProtected.toLowerCase().startsWith(this.protectedDir.toLowerCase()))
				{
					if(this.protectedDir.toLowerCase().startsWith(otherProtected.toLowerCase()))
						dirMatches = true;
				} else {
					dirMatches = true;
				}
			} else {
				dirMatches = true;
			}
			if(nameMatches && dirMatches)
				return true;
			else
				return false;
		} catch ( Exception e ) {
			// A wrong type, a null argument or a null name on the other object throws here and
			// yields false.
			return false;
		}
	}
    @Override public final int hashCode(){
        return name.hashCode();
    }
	public final String getName() {
		return name;
	}

	public final String getProtectedDir() {
		return protectedDir;
	}
	
	public final void setProtectedDir(String protectedDir) {
		this.protectedDir = protectedDir;
	}
	
    @Override public final String toString() {
		return new StringBuilder()
			.append("name: ").append(name).append("\n")
			.append("protectedDir: ").append(protectedDir).toString();
	}
}
