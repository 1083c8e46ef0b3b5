/*
 * Checked exception for cache failures that can also carry the key involved; chave stays null
 * unless a constructor that takes it or setChave supplies it.
 */
package br.com.seldetra.comuns.cache.excecoes;

public class ExcecaoCache extends Exception {

	private static final long serialVersionUID = -6884302213875999445L;
	private String chave;

	public ExcecaoCache() {
		super("Erro ao criar o cache");
	}

	public ExcecaoCache(String message) {
		super(message);
	}

	public ExcecaoCache(Throwable cause) {
		super(cause);
	}

	public ExcecaoCache(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * In this two-string form, the first argument is the key and the second the message.
	 */
	public ExcecaoCache(String chave, String message) {
        super(message);
        setChave(chave);
    }
	
	public ExcecaoCache(String chave, String message, Throwable cause) {
        super(message, cause);
        setChave(chave);
    }

	public void setChave(String chave) {
        this.chave = chave;
    }
	
	public String getChave() {
        return chave;
    }

}
