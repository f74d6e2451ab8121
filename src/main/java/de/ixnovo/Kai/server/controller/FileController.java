/*
 * Lets a user download a file from the server's file system and upload a file into a temporary
 * file. The download path is normalized and served only if it matches one of the patterns the
 * Mandant lists in allowedfilepaths and the file exists. Otherwise a ServiceException is thrown.
 * Upload copies the stream into a new temp file and returns that file's path as a string. Both
 * endpoints use @SneakyThrows so checked exceptions pass without being declared.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping(value = "${api.base.path}/files")
@RestController
public class FileController extends AbstractKaiControllerImpl {

	@Autowired private ServiceProvider serviceProvider;

	@SneakyThrows
	@GetMapping(value = "/download")
	public ResponseEntity<FileSystemResource> downloadUrlDocument(@AuthenticationPrincipal final User user, String mandantId, String filepath) {

	    // The Mandant's allowedfilepaths text decides which paths may be served.
	    Mandant mandant = serviceProvider.getMandantenService().getMandant(user, mandantId);
        Path path;
	    // normalize removes "." and ".." segments, so "/data/a/../b.pdf" becomes "/data/b.pdf"
	    // before any pattern is matched.
	    try {
            /*
            Separatoren vereinheitlichen, unter Windows arbeitet java.nio.file.Path mit \ als Separator
            */
	        path = Paths.get(filepath.replace("\\", "/")).normalize();
        } catch (InvalidPathException e) {
            // A path the file system rejects is reported with the raw input and the cause
            // attached.
            throw new ServiceException("Ung\u00fcltige Pfadangabe: " + filepath, e);
        }

        // hole alle freigegebenen filepaths
        String[] allowed = mandant.getAllowedfilepaths() == null
                ? new String[]{}
                : mandant.getAllowedfilepaths().split("\\n", -1);

        // Backslashes in each allowed line become slashes, so the patterns use the same separator
        // as the unified path.
        List<String> allowedUnified = Stream.of(allowed)
                .map(line -> line.replace("\\", "/"))
                .collect(Collectors.toList());

        // prüfe ob die allowedfilepaths im Mandanten den mitgelieferten Pfad matchen
        if (allowedUnified.stream().noneMatch(line -> {
            String pattern = !line.startsWith("regex:") ? ("glob:" + line) : line;

            PathMatcher matcher = FileSystems.getDefault().getPathMatcher(pattern);
            // Matching runs against the normalized path.
            return matcher.matches(path);

        })) {
            // The download is rejected when no allowed pattern matches.
            throw new ServiceException("Datei "+filepath+" ist nicht zum Download freigegeben.");
        }

        // Existence is checked only after the path is permitted.
        if (!Files.exists(path)) {
            throw new ServiceException("Datei "+filepath+" nicht gefunden");
        }

		// Only the last path component is used as the attachment filename.
		return ResponseEntity.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder("attachment").filename(path.getFileName().toString()).build().toString())
				.body(new FileSystemResource(path));
	}

	@SneakyThrows
	@PostMapping(value = "/upload")
	public String uploadFile(@AuthenticationPrincipal final User user,
									   @RequestPart("file") MultipartFile file) {
		try (InputStream inputStream = file.getInputStream()){
		    // createTempFile creates the file. It is deleted because Files.copy without
		    // REPLACE_EXISTING fails when the target already exists.
		    Path tmp = Files.createTempFile("KAI", ".tmp");
            Files.deleteIfExists(tmp);
            Files.copy(inputStream, tmp);
            // The server-side temp path is returned to the client.
            return tmp.toString();
		} catch (IOException e) {
			// An IOException from reading or copying is wrapped in a ServiceException.
			throw new ServiceException(e);
		}
	}
}
