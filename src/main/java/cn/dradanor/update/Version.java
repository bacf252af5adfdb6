package cn.dradanor.update;

import java.io.Serializable;

public class Version implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String description;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
