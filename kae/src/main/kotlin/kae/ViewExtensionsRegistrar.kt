package kae

import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar
import org.jetbrains.kotlin.com.intellij.mock.MockProject
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration

/** Registers the synthetic view extensions only (the published registrar reports the plugin as removed since 1.8). */
@Suppress("DEPRECATION")
@OptIn(ExperimentalCompilerApi::class)
class ViewExtensionsRegistrar : ComponentRegistrar {
    override fun registerProjectComponents(project: MockProject, configuration: CompilerConfiguration) {
        AndroidComponentRegistrar.registerViewExtensions(configuration, false, project)
    }
}
