/*
 * Exercises the file-backed map through CacheDeTexto, with each test opening a fresh cache in a
 * nested temporary directory whose .tmp files the filter hides. The tests check four things:
 * opening creates or rejects the directory; put, get and remove map keys to files and back; size,
 * clear and listings ignore filtered files; and write failures are logged rather than thrown.
 */
package br.com.seldetra.comuns.cache.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.cache.exemplo.CacheDeTexto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheEmArquivoAbstractTest {

	/**
	 * Hides any file ending in .tmp, so lixo.tmp acts as a foreign file that the cache must leave
	 * alone.
	 */
	private static final FileFilter SEM_TMP = arquivo -> !arquivo.getName().endsWith(".tmp");

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private File diretorio;
	private File lixo;
	private CacheDeTexto cache;

	@Before
	public void abrirCache() throws ExcecaoCache {
		// The directory is two levels deep, so opening the cache has to create the missing parent
		// as well.
		diretorio = new File(pasta.getRoot(), "a/b");
		lixo = new File(diretorio, "lixo.tmp");
		cache = new CacheDeTexto(diretorio.getPath(), SEM_TMP);
	}

	@Test
	public void abrirCriaDiretorioERecarregaSoArquivosDoFiltro() throws Exception {
		assertTrue(diretorio.isDirectory());
		cache.put("nome", "Ana");
		Files.writeString(lixo.toPath(), "x");
		// A second instance over the same directory rebuilds its keys from the file names;
		// lixo.tmp is skipped by the filter, so only "nome" comes back.
		CacheDeTexto reaberto = new CacheDeTexto(diretorio.getPath(), SEM_TMP);
		assertEquals(Collections.singleton("nome"), reaberto.keySet());
		assertEquals("Ana", reaberto.get("nome"));
	}

	@Test
	public void abrirRecusaUrlVaziaArquivoEDiretorioQueNaoPodeSerCriado() throws Exception {
		assertThrows(NullPointerException.class, () -> new CacheDeTexto("", SEM_TMP));
		File arquivo = pasta.newFile("arquivo");
		// The first path names an existing regular file, and the next lies below that file, where
		// no directory can be made; both must fail with ExcecaoCache.
		assertThrows(ExcecaoCache.class, () -> new CacheDeTexto(arquivo.getPath(), SEM_TMP));
		assertThrows(ExcecaoCache.class, () -> new CacheDeTexto(new File(arquivo, "sub").getPath(), SEM_TMP));
	}

	@Test
	public void putGuardaSubstituiELeOValor() {
		assertNull(cache.put("ab-c 1", "um"));
		// The file name encodes the key: "ab-c 1" becomes AB_2DC_201, which CacheDeTexto decodes
		// back by lowercasing and turning each '_' into '%'.
		assertTrue(new File(diretorio, "AB_2DC_201").isFile());
		assertEquals("um", cache.put("ab-c 1", "dois"));
		assertEquals("dois", cache.get("ab-c 1"));
		assertNull(cache.get("outra"));
		// Keys that differ only in case, hyphen or space are separate entries with their own
		// files, so removing "AB-C1" leaves the other two intact.
		assertNull(cache.put("AB-C1", "tres"));
		assertNull(cache.put("abc1", "quatro"));
		assertEquals("tres", cache.remove("AB-C1"));
		assertEquals("dois", cache.get("ab-c 1"));
		assertEquals("quatro", cache.get("abc1"));
	}

	@Test
	public void removeDevolveOValorEApagaOArquivo() {
		cache.put("nome", "Ana");
		assertEquals("Ana", cache.remove("nome"));
		// "nome" is stored as the file NOME, so its absence shows that remove also deleted the
		// file.
		assertFalse(new File(diretorio, "NOME").exists());
		assertNull(cache.remove("nome"));
	}

	@Test
	public void listaEntradasEValores() {
		Map<String, String> esperado = new HashMap<String, String>();
		esperado.put("nome", "Ana");
		esperado.put("cidade", "Recife");
		cache.putAll(esperado);
		assertEquals(esperado.entrySet(), cache.entrySet());
		// Entries compare equal to plain SimpleEntry pairs through the Map.Entry contract.
		assertTrue(cache.entrySet().contains(new SimpleEntry<String, String>("nome", "Ana")));
		assertEquals(new HashSet<String>(esperado.values()), new HashSet<String>(cache.values()));
	}

	@Test
	public void tamanhoELimpezaIgnoramArquivoRecusadoPeloFiltro() throws Exception {
		assertTrue(cache.isEmpty());
		Files.writeString(lixo.toPath(), "x");
		cache.put("nome", "Ana");
		assertEquals(1, cache.size());
		cache.clear();
		assertTrue(cache.isEmpty());
		assertTrue(cache.keySet().isEmpty());
		assertFalse(new File(diretorio, "NOME").exists());
		// clear deletes only the files the filter accepts.
		assertTrue(lixo.exists());
	}

	@Test
	public void salvarArquivoRegistraErroSemLancar() {
		List<LogRecord> registros = new ArrayList<LogRecord>();
		Logger log = Logger.getAnonymousLogger();
		// Collects each record and returns false, so nothing reaches the console.
		log.setFilter(registro -> {
			registros.add(registro);
			return false;
		});
		// Passing a directory as the target makes the write fail, and the failure must produce
		// exactly one WARNING record.
		cache.salvarArquivo(diretorio, new ByteArrayInputStream(new byte[1]), log);
		assertEquals(1, registros.size());
		assertEquals(Level.WARNING, registros.get(0).getLevel());
		// With a null logger, the same failure must still not throw.
		cache.salvarArquivo(diretorio, new ByteArrayInputStream(new byte[1]), null);
	}
}
